/* Stand-in for the host framework: a value made of slots, frozen (from static fields) and dynamic. */
package javax.baja.sys;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NAction;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NSlot;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BComplex
  extends BValue
{
  protected static Property newProperty(int flags, BValue def, BFacets facets)
  {
    return new NProperty(null, flags, def, facets);
  }

  protected static Property newProperty(int flags, boolean def, BFacets facets)
  {
    return newProperty(flags, BBoolean.make(def), facets);
  }

  protected static Property newProperty(int flags, String def, BFacets facets)
  {
    return newProperty(flags, BString.make(def), facets);
  }

  protected static Action newAction(int flags, BFacets facets) { return new NAction(flags, null, facets); }
  /** An action taking a parameter, with the parameter's default. */
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets)
  {
    return new NAction(flags, parameterDefault, facets);
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public final BComplex getParent() { return parent; }
  public final Property getPropertyInParent() { return propInParent; }
  public final String getName() { return propInParent == null ? null : propInParent.getName(); }

  public final BComponent getParentComponent()
  {
    BComplex c = parent;
    while (c != null && !(c instanceof BComponent)) c = c.parent;
    return (BComponent)c;
  }

  public String getDisplayName(Context cx) { return parent == null ? "" : propInParent.getDefaultDisplayName(cx); }

  public String toPathString()
  {
    if (parent == null) return "/";
    String p = parent.toPathString();
    return (p.endsWith("/") ? p : p + '/') + getName();
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public final SlotCursor getProperties()
  {
    ArrayList<Slot> list = new ArrayList<>();
    for (Slot s : frozen()) if (s.isProperty()) list.add(s);
    list.addAll(dynamic);
    return new SlotCursor(this, list.toArray(new Slot[0]));
  }

  public final Slot getSlot(String name)
  {
    Slot s = ((ComplexType)getType()).getFrozenSlot(name);
    if (s != null) return s;
    for (NProperty p : dynamic) if (p.getName().equals(name)) return p;
    return null;
  }

  public final Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s != null && s.isProperty() ? s.asProperty() : null;
  }

  public final Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s != null && s.isAction() ? s.asAction() : null;
  }

  public final BValue get(Property p)
  {
    int i = index(p);
    return i < 0 ? ((NProperty)p).value : values[i];
  }

  public final BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public final void set(Property p, BValue v) { set(p, v, null); }

  public final void set(Property p, BValue v, Context cx)
  {
    BValue old = get(p);
    if (old == v) return;
    attach(v, p);
    detach(old);
    int i = index(p);
    if (i < 0) ((NProperty)p).value = v;
    else values[i] = v;
    notice('s', p, null, cx);
  }

  public final boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public final void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  /**
   * Gives any value's string here; the framework's getString casts to BString, so a value of
   * another type throws there.
   */
  public final String getString(Property p) { return get(p).toString(null); }
  public final void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  public final int getFlags(Slot s)
  {
    int i = index(s);
    return i < 0 ? s.getDefaultFlags() : flags[i];
  }

  public final void setFlags(Slot s, int f) { setFlags(s, f, null); }

  public final void setFlags(Slot s, int f, Context cx)
  {
    int i = index(s);
    if (i < 0) ((NSlot)s).setFlags(f);
    else flags[i] = f;
    notice('f', s, null, cx);
  }

  public final BFacets getSlotFacets(Slot s)
  {
    int i = index(s);
    return i < 0 ? s.getFacets() : facets[i];
  }

  public final void setFacets(Slot s, BFacets x) { setFacets(s, x, null); }

  public final void setFacets(Slot s, BFacets x, Context cx)
  {
    if (x == null) x = BFacets.NULL;
    int i = index(s);
    if (i < 0) ((NSlot)s).setFacets(x);
    else facets[i] = x;
    notice('x', s, null, cx);
  }

////////////////////////////////////////////////////////////////
// Copy and compare
////////////////////////////////////////////////////////////////

  public final BValue newCopy(boolean exact)
  {
    BComplex c = (BComplex)getType().getInstance();
    NSlot[] s = frozen();
    c.frozen();
    for (int i = 0; i < s.length; i++)
    {
      c.flags[i] = flags[i];
      c.facets[i] = facets[i];
      if (!s[i].isProperty()) continue;
      c.detach(c.values[i]);
      c.values[i] = values[i].newCopy(exact);
      c.attach(c.values[i], s[i].asProperty());
    }
    for (NProperty p : dynamic)
    {
      NProperty q = new NProperty(p.getName(), p.getDefaultFlags(), p.value.newCopy(exact), p.getFacets());
      c.attach(q.value, q);
      c.dynamic.add(q);
    }
    return c;
  }

  public final boolean equivalent(BValue v)
  {
    if (v == null || v.getClass() != getClass()) return false;
    BComplex o = (BComplex)v;
    SlotCursor a = getProperties(), b = o.getProperties();
    while (a.next())
      if (!b.next() || !a.property().getName().equals(b.property().getName()) || !a.get().equivalent(b.get())
          || getFlags(a.property()) != o.getFlags(b.property())
          || !getSlotFacets(a.property()).equals(o.getSlotFacets(b.property())))
        return false;
    return !b.next();
  }

////////////////////////////////////////////////////////////////
// Stand-in plumbing for BComponent
////////////////////////////////////////////////////////////////

  final void addDynamic(NProperty p) { dynamic.add(p); }
  final void removeDynamic(NProperty p) { dynamic.remove(p); }

  /** Parents a complex value under this one; a component is mounted and started with its parent. */
  final void attach(BValue v, Property p)
  {
    if (!(v instanceof BComplex)) return;
    BComplex c = (BComplex)v;
    if (c.parent != null) throw new BajaRuntimeException("Value is already parented: " + c.toPathString());
    if (c instanceof BComponent && this instanceof BComponent && !((BComponent)c).isParentLegal((BComponent)this))
      throw new BajaRuntimeException("Illegal parent " + getType() + " for " + c.getType());
    c.parent = this;
    c.propInParent = p;
    if (c instanceof BComponent && this instanceof BComponent) ((BComponent)c).attached((BComponent)this);
  }

  final void detach(BValue v)
  {
    if (!(v instanceof BComplex)) return;
    BComplex c = (BComplex)v;
    if (c instanceof BComponent) ((BComponent)c).detached();
    c.parent = null;
    c.propInParent = null;
  }

  /** Tells the nearest component of a change; a change inside a struct is a set of the component's property. */
  final void notice(char id, Slot slot, String oldName, Context cx)
  {
    BComplex c = this;
    while (!(c instanceof BComponent))
    {
      if (c.parent == null) return;
      slot = c.propInParent;
      id = 's';
      c = c.parent;
    }
    ((BComponent)c).fire(id, slot, oldName, cx);
  }

  /** The index of a frozen slot, -1 for a dynamic one; the type is built first, as it names the frozen slots. */
  private int index(Slot s)
  {
    frozen();
    return s.isDynamic() ? -1 : ((NSlot)s).getIndex();
  }

  private NSlot[] frozen()
  {
    NSlot[] s = ((ComplexType)getType()).getFrozenSlots();
    if (values != null) return s;
    synchronized (this)
    {
      if (values != null) return s;
      BValue[] v = new BValue[s.length];
      flags = new int[s.length];
      facets = new BFacets[s.length];
      for (int i = 0; i < s.length; i++)
      {
        flags[i] = s[i].getDefaultFlags();
        facets[i] = s[i].getFacets();
        if (s[i].isProperty()) v[i] = s[i].asProperty().getDefaultValue();
      }
      values = v;
      for (int i = 0; i < s.length; i++) if (v[i] != null) attach(v[i], s[i].asProperty());
    }
    return s;
  }

  private BComplex parent;
  private Property propInParent;
  private volatile BValue[] values;
  private int[] flags;
  private BFacets[] facets;
  private final CopyOnWriteArrayList<NProperty> dynamic = new CopyOnWriteArrayList<>();

  public static final Type TYPE = Sys.loadType(BComplex.class);
}
