/* Stand-in for the host framework: a string value. */
package javax.baja.sys;

public final class BString
  extends BSimple
{
  public static BString make(String s) { return s.length() == 0 ? DEFAULT : new BString(s); }
  private BString(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }

  public static final BString DEFAULT = new BString("");
  private final String s;
}
