/* Stand-in for the host framework: an object that can be a property value. */
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  public final boolean isValue() { return true; }

  public final BValue newCopy() { return newCopy(false); }
  public abstract BValue newCopy(boolean exact);

  /** Same type and same content, at every depth. */
  public abstract boolean equivalent(BValue v);

  public static final Type TYPE = Sys.loadType(BValue.class);
}
