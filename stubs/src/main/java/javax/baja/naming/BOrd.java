/* Stand-in for the host framework: an object resolution descriptor, "scheme:body" parts joined by '|'. */
package javax.baja.naming;

import java.util.ArrayList;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;

public final class BOrd
  extends BSimple
{
  public static BOrd make(String s) { return s.equals("null") || s.length() == 0 ? NULL : new BOrd(s); }
  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL; }

  /** Drops empty parts and every part before the last "station:". */
  public BOrd normalize()
  {
    ArrayList<String> parts = new ArrayList<>();
    for (String p : parts())
    {
      if (p.equals("station:")) parts.clear();
      parts.add(p);
    }
    return make(String.join("|", parts));
  }

  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  /** Each part is resolved by its scheme from what the part before it gave (first from base). */
  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new BajaRuntimeException("Cannot resolve a null ORD");
    BObject obj = base;
    for (String p : parts())
    {
      int colon = p.indexOf(':');
      if (colon < 0) throw new BajaRuntimeException("Invalid ORD part: " + p);
      BOrdScheme scheme = BOrdScheme.lookup(p.substring(0, colon));
      if (scheme == null) throw new BajaRuntimeException("Unknown ORD scheme: " + p.substring(0, colon));
      obj = scheme.resolve(obj, p.substring(colon + 1), cx);
    }
    return new OrdTarget(obj, cx);
  }

  public BObject get(BObject base) { return resolve(base, null).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }

  private ArrayList<String> parts()
  {
    ArrayList<String> list = new ArrayList<>();
    for (String p : s.split("\\|")) if (p.trim().length() > 0) list.add(p.trim());
    return list;
  }

  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;
  private final String s;
}
