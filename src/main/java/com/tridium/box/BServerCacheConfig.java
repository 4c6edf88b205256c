package com.tridium.box;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServerCacheConfig indicates what level of Server caching for
 * the Registry operations.
 *
 */
public final class BServerCacheConfig
  extends BFrozenEnum
{

  ////////////////////////////////////////////////////////////////
// Enum range
////////////////////////////////////////////////////////////////
  /**
   * High server caching.
   */
  public static final int HIGH = 0;
  /**
   * Medium server caching.
   */
  public static final int MEDIUM = 1;
  /**
   * Low server caching: the type node cache is cleared on every registry request.
   */
  public static final int LOW = 2;

  /**
   * The ordinals 0, 1 and 2 are the frozen range and must stay in step with HIGH, MEDIUM and LOW.
   */
  public static final BServerCacheConfig high = new BServerCacheConfig(  HIGH);
  public static final BServerCacheConfig medium = new BServerCacheConfig(MEDIUM);
  public static final BServerCacheConfig low = new BServerCacheConfig(   LOW);


  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  /**
   * Get the Baja <i>Class</i> object that represents the
   * BServerCacheConfig type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerCacheConfig.class);


  ////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * Returns the BServerCacheConfig related to the ordinal specified.
   */
  public static final BServerCacheConfig make(final int ordinal)
  {
    // Every constant shares one range, so looking it up through high covers all three.
    return (BServerCacheConfig) high.getRange().get(ordinal, false);
  }

  /**
   * Returns the BServerCacheConfig related to the name specified.
   */
  public static final BServerCacheConfig make(final String name)
  {
    return (BServerCacheConfig) high.getRange().get(name);
  }

  /**
   * Are we doing high cache?
   *
   * @return <tt>true</tt> if high
   */
  public final boolean isHigh()
  {
    // Identity comparison holds because the private constructor limits instances to the three
    // constants.
    return this == high;
  }

  /**
   * Are we doing low cache?
   *
   * @return <tt>true</tt> if low
   */
  public final boolean isLow()
  {
    return this == low;
  }

  /**
   * Are we doing medium cache?
   *
   * @return <tt>true</tt> if medium
   */
  public final boolean isMedium()
  {
    return this == medium;
  }

  /**
   * When nothing else is configured, HIGH caching is the setting used.
   */
  public static final BServerCacheConfig DEFAULT = high;

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  /**
   * Private constructors for constants only
   */
  private BServerCacheConfig(int ordinal)
  {
    super(ordinal);
  }


}
