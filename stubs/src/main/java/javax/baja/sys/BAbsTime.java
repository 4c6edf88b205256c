/* Stand-in for the host framework: an absolute time in milliseconds, ISO-8601 on the wire. */
package javax.baja.sys;

import java.time.Instant;

public final class BAbsTime
  extends BSimple
{
  public static BAbsTime make(long millis) { return new BAbsTime(millis); }
  public static BAbsTime now() { return make(System.currentTimeMillis()); }
  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isNull() { return this == NULL; }

  /**
   * Always UTC here; the framework's BAbsTime keeps a time zone and writes its offset.
   */
  public String encodeToString() { return isNull() ? "null" : Instant.ofEpochMilli(millis).toString(); }
  public BObject decodeFromString(String s) { return s.equals("null") ? NULL : make(Instant.parse(s).toEpochMilli()); }

  public static final BAbsTime NULL = new BAbsTime(0);
  public static final BAbsTime DEFAULT = NULL;
  private final long millis;
}
