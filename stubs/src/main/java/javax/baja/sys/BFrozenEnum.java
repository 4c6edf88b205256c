/* Stand-in for the host framework: an enum whose range is fixed by its class. */
package javax.baja.sys;

import com.tridium.sys.schema.EnumType;

import java.io.IOException;

public abstract class BFrozenEnum
  extends BSimple
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public final int getOrdinal() { return ordinal; }
  public final String getTag() { return type().getTag(ordinal); }
  public final String getDisplayTag(Context cx) { return type().getDisplayTag(ordinal, cx); }
  public final BEnumRange getRange() { return new BEnumRange(type()); }

  public final String encodeToString() { return getTag(); }

  public final BObject decodeFromString(String tag) throws IOException
  {
    BFrozenEnum e = type().get(tag);
    if (e == null) throw new IOException("Invalid tag for " + getType() + ": " + tag);
    return e;
  }

  public String toString(Context cx) { return getDisplayTag(cx); }
  public final boolean equals(Object o) { return o == this; }
  public final int hashCode() { return ordinal; }

  private EnumType type() { return (EnumType)getType(); }

  private final int ordinal;

  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);
}
