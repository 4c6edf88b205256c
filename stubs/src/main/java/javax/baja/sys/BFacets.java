/* Stand-in for the host framework: named values describing a slot or a context.
   String form: entries joined by '|', each "name=typeSpec=value", every part slot-path escaped. */
package javax.baja.sys;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.naming.SlotPath;
import javax.baja.user.BUser;

public final class BFacets
  extends BSimple
  implements Context
{
  public static BFacets make(String n1, BObject v1, String n2, BObject v2)
  {
    TreeMap<String, BObject> m = new TreeMap<>();
    m.put(n1, v1);
    m.put(n2, v2);
    return new BFacets(m);
  }

  public static BFacets make(String name, BObject value)
  {
    TreeMap<String, BObject> m = new TreeMap<>();
    m.put(name, value);
    return new BFacets(m);
  }

  /** The entries of both, b's winning where a name is in both. */
  public static BFacets make(BFacets a, BFacets b)
  {
    if (a == null || a.isNull()) return b == null ? NULL : b;
    if (b == null || b.isNull()) return a;
    TreeMap<String, BObject> m = new TreeMap<>(a.map);
    m.putAll(b.map);
    return new BFacets(m);
  }

  private BFacets(TreeMap<String, BObject> map) { this.map = map; }

  public boolean isNull() { return map.isEmpty(); }
  public BObject get(String name) { return map.get(name); }

  public String gets(String name, String def)
  {
    BObject v = map.get(name);
    return v == null ? def : v.toString();
  }

  public int geti(String name, int def)
  {
    BObject v = map.get(name);
    return v instanceof BNumber ? (int)((BNumber)v).getNumber() : def;
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    try
    {
      for (Map.Entry<String, BObject> e : map.entrySet())
      {
        if (s.length() > 0) s.append('|');
        s.append(SlotPath.escape(e.getKey())).append('=')
         .append(SlotPath.escape(e.getValue().getType().toString())).append('=')
         .append(SlotPath.escape(((BSimple)e.getValue()).encodeToString()));
      }
    }
    catch (IOException e) { throw new BajaRuntimeException("Cannot encode facets", e); }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    TreeMap<String, BObject> m = new TreeMap<>();
    for (String entry : s.split("\\|"))
    {
      if (entry.length() == 0) continue;
      String[] p = entry.split("=", -1);
      if (p.length != 3) throw new IOException("Invalid facets: " + s);
      BSimple def = (BSimple)Sys.getType(SlotPath.unescape(p[1])).getInstance();
      m.put(SlotPath.unescape(p[0]), def.decodeFromString(SlotPath.unescape(p[2])));
    }
    return m.isEmpty() ? NULL : new BFacets(m);
  }

  // Context: facets alone carry no user and the default language.
  public Context getBase() { return null; }
  public BUser getUser() { return null; }
  public String getLanguage() { return "en"; }
  public BFacets getFacets() { return this; }
  public BObject getFacet(String name) { return get(name); }

  public static final BFacets NULL = new BFacets(new TreeMap<>());
  public static final BFacets DEFAULT = NULL;
  private final TreeMap<String, BObject> map;
}
