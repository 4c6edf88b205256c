/*
 * Defines a fixed enum of four record kinds (request, response, error and status) that tags each
 * record handed to a listener. Callers use the four shared static instances, and the make methods
 * return one of them by ordinal or by name through the enum's range.
 */
package com.tridium.box;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxRecordType is paired with the IBoxListener interface.  It gives a listener a source event
 * type of how the record received was generated.
 */
public final class BBoxRecordType
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxRecordType.class);

////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  public static final int REQUEST  = 0;
  public static final int RESPONSE = 1;
  public static final int ERROR    = 2;
  public static final int STATUS   = 3;

  /**
   * The ordinal constants above must match the instance order here; for example, make(2) yields
   * error.
   */
  public static final BBoxRecordType request  = new BBoxRecordType(REQUEST);
  public static final BBoxRecordType response = new BBoxRecordType(RESPONSE);
  public static final BBoxRecordType error    = new BBoxRecordType(ERROR);
  public static final BBoxRecordType status   = new BBoxRecordType(STATUS);

  public static final BBoxRecordType DEFAULT = request;

  public static final BBoxRecordType make(int number)
  {
    return (BBoxRecordType)request.getRange().get(number, false);
  }

  public static final BBoxRecordType make(String name)
  {
    return (BBoxRecordType)request.getRange().get(name);
  }

  /**
   * The constructor is private in a final class, so these four instances are the only values.
   */
  private BBoxRecordType(int ordinal)
  {
    super(ordinal);
  }

}
