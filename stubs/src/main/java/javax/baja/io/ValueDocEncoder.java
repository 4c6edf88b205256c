/* Stand-in for the host framework: writes values as a document of elements through a plugin.

   The element scheme (the decoder reads the same): every value is one element, tag "p", with
     n  its slot name (left out for a root value),
     t  its type spec (written by the plugin's encodeType),
     h  the handle of a mounted component,
     f  the slot's flags when not 0 (Flags string form),
     x  the slot's facets when not null (BFacets string form),
     then what the encodingSlot hook adds for a slot and the encodingValue hook adds for the value,
     v  a simple's string form,
     s  a complex's children, one element each, in slot order.
   Depth counts component levels: a component written at depth 0 has no "s" (a stub), and each
   child component is written one level less (a negative depth has no end). */
package javax.baja.io;

import java.io.IOException;

import javax.baja.security.BIProtected;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;

public class ValueDocEncoder
{
  public interface IEncoderPlugin
  {
    IEncoderPlugin start(String tag) throws IOException;
    IEncoderPlugin end() throws IOException;
    IEncoderPlugin key(String key) throws IOException;
    IEncoderPlugin attr(String name, String value) throws IOException;
    IEncoderPlugin startArray(String key) throws IOException;
    IEncoderPlugin endArray() throws IOException;
    IEncoderPlugin encodeType(Type t) throws IOException;
    void flush() throws IOException;
    void close() throws IOException;
  }

  public ValueDocEncoder(IEncoderPlugin plugin) throws IOException { this(plugin, null); }
  public ValueDocEncoder(IEncoderPlugin plugin, Context cx) throws IOException
  {
    this.plugin = plugin;
    this.cx = cx;
  }

  /** This scheme has no comments, so there is nothing to turn on or off. */
  public void setEncodeComments(boolean b) {}
  public void setEncodeTransients(boolean b) { encodeTransients = b; }

  public final IEncoderPlugin getPlugin() { return plugin; }
  public final Context getContext() { return cx; }
  public boolean isTypeBlackListed(Type t) { return false; }

  public final ValueDocEncoder key(String key) throws IOException
  {
    plugin.key(key);
    return this;
  }

  public final ValueDocEncoder attr(String name, String value) throws IOException
  {
    plugin.attr(name, value);
    return this;
  }

  public final void encode(BValue v) throws IOException { write(null, null, null, v, -1); }
  public final void flush() throws IOException { plugin.flush(); }
  public final void close() throws IOException { plugin.close(); }

  /** The context with the slot's facets added. */
  public static Context getMergedContext(BComplex complex, Property prop, Context cx)
  {
    return new BasicContext(cx, complex.getSlotFacets(prop));
  }

  protected void encodingSlot(BComplex parent, Slot slot) throws IOException {}
  protected void encodingValue(BValue value, Context cx) throws IOException {}

  /** Transient slots unless asked for, and components the user may not read, are left out. */
  protected boolean skip(BComplex parent, Property p, BValue v)
  {
    if (!encodeTransients && (parent.getFlags(p) & Flags.TRANSIENT) != 0) return true;
    return v instanceof BComponent && cx != null && cx.getUser() != null
      && !cx.getUser().getPermissionsFor((BIProtected)v).hasOperatorRead();
  }

  /** Writes one element; parent and p are the slot it is in, null for a root value. */
  protected final void write(BComplex parent, Property p, String name, BValue v, int depth) throws IOException
  {
    plugin.start("p");
    if (name != null) plugin.attr("n", name);
    plugin.encodeType(v.getType());
    if (v instanceof BComponent && ((BComponent)v).isMounted())
      plugin.attr("h", String.valueOf(((BComponent)v).getHandle()));
    if (p != null)
    {
      int flags = parent.getFlags(p);
      if (flags != 0) plugin.attr("f", Flags.encodeToString(flags));
      BFacets facets = parent.getSlotFacets(p);
      if (!facets.isNull()) plugin.attr("x", facets.encodeToString());
      encodingSlot(parent, p);
    }
    encodingValue(v, p == null ? cx : getMergedContext(parent, p, cx));
    if (v instanceof BSimple) plugin.attr("v", ((BSimple)v).encodeToString());
    else if (!(v instanceof BComponent && depth == 0))
    {
      BComplex c = (BComplex)v;
      plugin.startArray("s");
      SlotCursor kids = c.getProperties();
      while (kids.next())
      {
        Property kp = kids.property();
        BValue kv = kids.get();
        if (!skip(c, kp, kv)) write(c, kp, kp.getName(), kv, kv instanceof BComponent ? depth - 1 : depth);
      }
      plugin.endArray();
    }
    plugin.end();
  }

  protected final IEncoderPlugin plugin;
  private final Context cx;
  private boolean encodeTransients;
}
