/* Stand-in for the host framework: the ordinals and tags of an enum type. */
package javax.baja.sys;

import com.tridium.sys.schema.EnumType;

public final class BEnumRange
  extends BObject
{
  BEnumRange(EnumType type) { this.type = type; }

  /** The instance with the ordinal; when it has none, null, or an error if strict. */
  public BFrozenEnum get(int ordinal, boolean strict)
  {
    BFrozenEnum e = type.get(ordinal);
    if (e == null && strict) throw new BajaRuntimeException("Invalid ordinal for " + type + ": " + ordinal);
    return e;
  }

  public BFrozenEnum get(String tag)
  {
    BFrozenEnum e = type.get(tag);
    if (e == null) throw new BajaRuntimeException("Invalid tag for " + type + ": " + tag);
    return e;
  }

  private final EnumType type;
}
