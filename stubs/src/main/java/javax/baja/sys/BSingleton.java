/* Stand-in for the host framework: a simple with one instance. */
package javax.baja.sys;

public abstract class BSingleton
  extends BSimple
{
  public String encodeToString() { return ""; }
  public BObject decodeFromString(String s) { return this; }

  public static final Type TYPE = Sys.loadType(BSingleton.class);
}
