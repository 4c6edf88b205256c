/* Stand-in for the host framework: a slot path ("slot:/a/b"), and the escaping of slot names:
   every character but ASCII letters, digits and '_' (and a leading digit) becomes "$xx", or
   "$uxxxx" above 0xff. */
package javax.baja.naming;

public final class SlotPath
{
  public SlotPath(String body) { this.body = body; }

  public String getBody() { return body; }
  public String toString() { return "slot:" + body; }

  public static String escape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c < 128 && Character.isLetter(c)) || c == '_' || (i > 0 && c >= '0' && c <= '9')) b.append(c);
      else if (c <= 0xff) b.append('$').append(String.format("%02x", (int)c));
      else b.append("$u").append(String.format("%04x", (int)c));
    }
    return b.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c != '$')
      {
        b.append(c);
      }
      else if (i + 1 < s.length() && s.charAt(i + 1) == 'u')
      {
        b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else
      {
        b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
    }
    return b.toString();
  }

  private final String body;
}
