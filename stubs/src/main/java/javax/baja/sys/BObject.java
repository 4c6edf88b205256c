/* Stand-in for the host framework: the root of every typed object. */
package javax.baja.sys;

public abstract class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }

  public boolean isValue() { return false; }
  public boolean isComponent() { return false; }
  public final BValue asValue() { return (BValue)this; }
  public final BComponent asComponent() { return (BComponent)this; }

  public BIcon getIcon() { return getType().getIcon(null); }

  public String toString(Context cx) { return getType().toString(); }
  public String toString() { return toString(null); }

  public static final Type TYPE = Sys.loadType(BObject.class);
}
