/* Stand-in for the host framework: a numeric value. */
package javax.baja.sys;

public abstract class BNumber
  extends BSimple
{
  public abstract double getNumber();

  public static final Type TYPE = Sys.loadType(BNumber.class);
}
