/* Stand-in for the host framework: slot flags, one letter per bit in their string form. */
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY  = 0x01;
  public static final int TRANSIENT = 0x02;
  public static final int HIDDEN    = 0x04;
  public static final int ASYNC     = 0x10;
  public static final int DEFAULT_ON_CLONE = 0x40;

  public static String encodeToString(int flags)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < CODES.length(); i++)
      if ((flags & (1 << i)) != 0) s.append(CODES.charAt(i));
    return s.toString();
  }

  public static int decodeFromString(String s)
  {
    int flags = 0;
    for (int i = 0; i < s.length(); i++)
    {
      int bit = CODES.indexOf(s.charAt(i));
      if (bit < 0) throw new BajaRuntimeException("Invalid flags: " + s);
      flags |= 1 << bit;
    }
    return flags;
  }

  private static final String CODES = "rthsanducoxbflmpqvwyzegijk";

  private Flags() {}
}
