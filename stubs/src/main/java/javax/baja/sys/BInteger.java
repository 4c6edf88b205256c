/* Stand-in for the host framework: an integer value. */
package javax.baja.sys;

public final class BInteger
  extends BNumber
{
  public static BInteger make(int v) { return v == 0 ? DEFAULT : new BInteger(v); }
  private BInteger(int v) { this.v = v; }

  public int getInt() { return v; }
  public double getNumber() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }

  public static final BInteger DEFAULT = new BInteger(0);
  private final int v;
}
