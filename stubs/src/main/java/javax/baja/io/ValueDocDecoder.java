/* Stand-in for the host framework: reads values back from the elements that ValueDocEncoder
   writes (its comment has the scheme), through a plugin and its type resolver. */
package javax.baja.io;

import java.io.IOException;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

public class ValueDocDecoder
{
  /** next() and type() answer 1 for an element start, 2 for its end, -1 past the last element. */
  public interface IDecoderPlugin
  {
    int next() throws Exception;
    IElement elem();
    int type();
    void skip() throws Exception;
    RuntimeException err(String msg);
    RuntimeException err(String msg, Throwable cause);
    void warningAndSkip(String msg);
    ITypeResolver getTypeResolver();
  }

  public interface IElement
  {
    String name();
    String get(String key);
    String get(String key, String def);
  }

  public interface ITypeResolver
  {
    /** Loads the module of the type spec named by an element in slot name (module is its module name). */
    BModule loadModule(ValueDocDecoder vdd, BComplex parent, String name, String typeSpec, String module);

    /** A new value for the element; null when it was skipped. */
    BValue newInstance(ValueDocDecoder vdd, BComplex parent, String name, Property prop, String typeSpec);
  }

  public ValueDocDecoder(IDecoderPlugin plugin) throws Exception { this.plugin = plugin; }

  public void setTypeResolver(ITypeResolver r) { resolver = r; }
  public boolean isTypeBlackListed(Type t) { return false; }

  public final int next() throws Exception { return plugin.next(); }
  public final IElement elem() { return plugin.elem(); }
  public final void skip() throws Exception { plugin.skip(); }
  public final RuntimeException err(String msg) { return plugin.err(msg); }
  public final RuntimeException err(String msg, Throwable cause) { return plugin.err(msg, cause); }
  public final void warningAndSkip(String msg) { plugin.warningAndSkip(msg); }

  /** Decodes the element that starts here, ending on its end element; null when it was skipped. */
  public final BValue decode() throws Exception { return decode(null); }

  private BValue decode(BComplex parent) throws Exception
  {
    if (plugin.type() != 1) throw err("Expecting element start");
    ITypeResolver r = resolver != null ? resolver : plugin.getTypeResolver();
    IElement e = plugin.elem();
    String name = e.get("n", null), spec = e.get("t", null);
    Property prop = parent == null || name == null ? null : parent.getProperty(name);
    if (spec != null) r.loadModule(this, parent, name, spec, spec.substring(0, Math.max(0, spec.indexOf(':'))));
    BValue v = r.newInstance(this, parent, name, prop, spec);
    if (v == null) return null;
    if (isTypeBlackListed(v.getType())) throw err("Type is black listed: " + v.getType());
    if (v instanceof BSimple)
    {
      String s = e.get("v", null);
      try { if (s != null) v = (BValue)((BSimple)v).decodeFromString(s); }
      catch (IOException x) { throw err("Invalid " + v.getType() + ": " + s, x); }
      plugin.skip();
      return v;
    }
    BComplex c = (BComplex)v;
    while (plugin.next() == 1)
    {
      IElement k = plugin.elem();
      String kn = k.get("n", null), f = k.get("f", null), x = k.get("x", null);
      BValue kv = decode(c);
      if (kv == null || kn == null) continue;
      BFacets facets = x == null ? null : (BFacets)BFacets.NULL.decodeFromString(x);
      Slot s = c.getSlot(kn);
      if (s != null && !s.isDynamic() && s.isProperty())
      {
        c.set(s.asProperty(), kv);
        if (f != null) c.setFlags(s, Flags.decodeFromString(f));
        if (facets != null) c.setFacets(s, facets);
      }
      else if (s == null && c instanceof BComponent)
        ((BComponent)c).add(kn, kv, f == null ? 0 : Flags.decodeFromString(f), facets, null);
    }
    return v;
  }

  private final IDecoderPlugin plugin;
  private ITypeResolver resolver;
}
