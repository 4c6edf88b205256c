/* Stand-in for the host framework: an action held as a value. */
package javax.baja.sys;

public abstract class BAction
  extends BValue
{
  public abstract Type getParameterType();
  public abstract BValue getParameterDefault();
  public abstract Type getReturnType();

  public static final Type TYPE = Sys.loadType(BAction.class);
}
