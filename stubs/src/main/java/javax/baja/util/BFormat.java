/* Stand-in for the host framework: a text pattern. "%%" is a percent sign,
   "%lexicon(module:key)%" a lexicon text, and "%name%" the named property of the target. */
package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;

public final class BFormat
  extends BSimple
{
  public static BFormat make(String pattern) { return pattern.length() == 0 ? DEFAULT : new BFormat(pattern); }
  private BFormat(String pattern) { this.pattern = pattern; }

  public String format(Object target)
  {
    StringBuilder b = new StringBuilder();
    String[] parts = pattern.split("%", -1);
    for (int i = 0; i < parts.length; i++)
    {
      String p = parts[i];
      if (i % 2 == 0) b.append(p);
      else if (p.length() == 0) b.append('%');
      else if (p.startsWith("lexicon(") && p.endsWith(")") && p.indexOf(':') > 0)
      {
        String ref = p.substring(8, p.length() - 1);
        int colon = ref.indexOf(':');
        b.append(Lexicon.make(ref.substring(0, colon), null).getText(ref.substring(colon + 1)));
      }
      else if (target instanceof BComplex)
      {
        // Each name is read as one slot of the target, whereas the framework's format also follows
        // dotted paths such as %out.value%.
        BValue v = ((BComplex)target).get(p);
        if (v != null) b.append(v.toString(null));
      }
    }
    return b.toString();
  }

  public String encodeToString() { return pattern; }
  public BObject decodeFromString(String s) { return make(s); }

  public static final BFormat DEFAULT = new BFormat("");
  private final String pattern;
}
