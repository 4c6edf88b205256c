/* Stand-in for the host framework: text helpers. */
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class TextUtil
{
  /** The non-empty parts between separators, trimmed. */
  public static String[] splitAndTrim(String s, char sep)
  {
    ArrayList<String> list = new ArrayList<>();
    for (String p : s.split(Pattern.quote(String.valueOf(sep))))
      if (p.trim().length() > 0) list.add(p.trim());
    return list.toArray(new String[0]);
  }

  /** "camelCase" as "Camel Case". */
  public static String toFriendly(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Only a lower-to-upper change adds a space: "camelCase" gives "Camel Case", "HTTPPort"
      // stays "HTTPPort".
      if (i == 0) b.append(Character.toUpperCase(c));
      else if (Character.isUpperCase(c) && !Character.isUpperCase(s.charAt(i - 1))) b.append(' ').append(c);
      else b.append(c);
    }
    return b.toString();
  }

  private TextUtil() {}
}
