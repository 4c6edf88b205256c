/* Stand-in for the host framework: a duration in milliseconds. */
package javax.baja.sys;

public final class BRelTime
  extends BSimple
{
  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public String encodeToString() { return String.valueOf(millis); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }
  public String toString(Context cx) { return millis + "ms"; }

  public static final BRelTime DEFAULT = new BRelTime(0);
  private final long millis;
}
