/* Stand-in for the host framework: an ORD scheme, and the schemes of this host:
   station: the station's space; slot:/a/b (absolute) or slot:a/b (from the base) a slot path;
   h:<handle> a component by handle; service:<spec> the service of a type; file:<path> a local file;
   children:<col>,<col> a table of the base component's child components, one column per named
   property (no columns: a plain collection of the child components). */
package javax.baja.naming;

import com.tridium.sys.Nre;

import java.io.File;
import java.util.HashMap;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BLocalFile;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOrdScheme
  extends BObject
{
  protected BOrdScheme(String id) { this.id = id; }

  public final String getId() { return id; }

  public abstract BObject resolve(BObject base, String body, Context cx);

  /** The scheme with the id, among the registry's concrete scheme types. */
  static synchronized BOrdScheme lookup(String id)
  {
    // The id table is built once, on the first lookup, with one instance of each concrete scheme
    // type, and then kept.
    if (schemes == null)
    {
      schemes = new HashMap<>();
      for (TypeInfo t : Sys.getRegistry().getConcreteTypes(Sys.getType("baja:OrdScheme")))
      {
        BOrdScheme s = (BOrdScheme)t.getInstance();
        schemes.put(s.getId(), s);
      }
    }
    return schemes.get(id);
  }

  static BComponentSpace space(BObject base)
  {
    // A mounted component gives its own space; anything else, null included, gives the running
    // station's space, or fails when none runs.
    if (base instanceof BComponentSpace) return (BComponentSpace)base;
    if (base instanceof BComponent && ((BComponent)base).isMounted()) return ((BComponent)base).getComponentSpace();
    if (Nre.station == null) throw new BajaRuntimeException("No station is running");
    return Nre.station;
  }

  private static HashMap<String, BOrdScheme> schemes;
  private final String id;

////////////////////////////////////////////////////////////////
// Schemes
////////////////////////////////////////////////////////////////

  public static final class BStationScheme extends BOrdScheme
  {
    public BStationScheme() { super("station"); }
    /**
     * The base and body are ignored; station: always gives the running station's space.
     */
    public BObject resolve(BObject base, String body, Context cx) { return space(null); }
  }

  public static final class BSlotScheme extends BOrdScheme
  {
    public BSlotScheme() { super("slot"); }

    public BObject resolve(BObject base, String body, Context cx)
    {
      // A base that is not a complex starts at its space's root; a leading '/' then climbs to the
      // topmost parent, so slot:../x from b under a gives a's child x.
      BObject obj = base instanceof BComplex ? base : space(base).getRootComponent();
      if (body.startsWith("/"))
        while (((BComplex)obj).getParent() != null) obj = ((BComplex)obj).getParent();
      for (String name : body.split("/"))
      {
        if (name.length() == 0) continue;
        BObject next = null;
        if (obj instanceof BComplex)
          next = name.equals("..") ? ((BComplex)obj).getParent() : ((BComplex)obj).get(name);
        if (next == null) throw new BajaRuntimeException("Cannot resolve slot:" + body);
        obj = next;
      }
      return obj;
    }
  }

  public static final class BHandleScheme extends BOrdScheme
  {
    public BHandleScheme() { super("h"); }

    public BObject resolve(BObject base, String body, Context cx)
    {
      BComponent c = space(base).findByHandle(body);
      if (c == null) throw new BajaRuntimeException("Cannot resolve h:" + body);
      return c;
    }
  }

  public static final class BServiceScheme extends BOrdScheme
  {
    public BServiceScheme() { super("service"); }

    public BObject resolve(BObject base, String body, Context cx)
    {
      BComponent c = find(space(base).getRootComponent(), Sys.getType(body));
      if (c == null) throw new BajaRuntimeException("Cannot resolve service:" + body);
      return c;
    }

    private static BComponent find(BComponent c, Type type)
    {
      // Depth first, each component before its children; the first match in child order wins.
      if (c instanceof BIService)
        for (Type t : ((BIService)c).getServiceTypes()) if (t.is(type)) return c;
      for (BComponent kid : c.getChildren(BComponent.class))
      {
        BComponent s = find(kid, type);
        if (s != null) return s;
      }
      return null;
    }
  }

  public static final class BFileScheme extends BOrdScheme
  {
    public BFileScheme() { super("file"); }
    /**
     * Base is ignored and the file is not checked to exist.
     */
    public BObject resolve(BObject base, String body, Context cx) { return new BLocalFile(new File(body)); }
  }

  public static final class BChildrenScheme extends BOrdScheme
  {
    public BChildrenScheme() { super("children"); }

    public BObject resolve(BObject base, String body, Context cx)
    {
      if (!(base instanceof BComponent)) throw new BajaRuntimeException("children: needs a component");
      BComponent c = (BComponent)base;
      if (body.trim().length() == 0) return new BChildCollection(c);
      return new BChildTable(c, TextUtil.splitAndTrim(body, ','));
    }
  }

  /** The child components of a component. */
  public static class BChildCollection extends BObject implements BICollection
  {
    BChildCollection(BComponent parent) { this.parent = parent; }

    public Cursor cursor() { return new RowCursor(parent.getChildren(BComponent.class)); }
    public BITable toTable() { throw new UnsupportedOperationException(); }

    final BComponent parent;
  }

  /** The child components of a component as rows; a cell is the row's property named by the escaped column name. */
  public static final class BChildTable extends BChildCollection implements BITable
  {
    BChildTable(BComponent parent, String[] names)
    {
      super(parent);
      BComponent[] rows = parent.getChildren(BComponent.class);
      columns = new Column[names.length];
      for (int i = 0; i < names.length; i++)
      {
        // A column takes its type, flags and facets from the first row that has the property; with
        // none it is BValue, 0 and BFacets.NULL.
        Type type = BValue.TYPE;
        int flags = 0;
        BFacets facets = BFacets.NULL;
        for (BComponent row : rows)
        {
          Property p = row.getProperty(SlotPath.escape(names[i]));
          if (p == null) continue;
          type = row.get(p).getType();
          flags = row.getFlags(p);
          facets = row.getSlotFacets(p);
          break;
        }
        columns[i] = new Column(names[i], TextUtil.toFriendly(names[i]), type, flags, facets);
      }
    }

    public BITable toTable() { return this; }
    public ColumnList getColumns() { return new ColumnList(columns); }

    /** The facets of the parent's own slot; null when it has none. */
    public BFacets getTableFacets()
    {
      BComplex p = parent.getParent();
      BFacets f = p == null ? BFacets.NULL : p.getSlotFacets(parent.getPropertyInParent());
      return f.isNull() ? null : f;
    }

    private final Column[] columns;
  }

  static final class RowCursor implements TableCursor
  {
    RowCursor(BComponent[] rows) { this.rows = rows; }

    /**
     * The cursor starts before the first row, so next must come before get.
     */
    public boolean next() { return ++i < rows.length; }
    public BObject get() { return rows[i]; }

    public BObject get(Column col)
    {
      BValue v = rows[i].get(SlotPath.escape(col.getName()));
      // A row without the property gives BString.DEFAULT, not null.
      return v == null ? BString.DEFAULT : v;
    }

    public BFacets getFacets(Column col)
    {
      Property p = rows[i].getProperty(SlotPath.escape(col.getName()));
      return p == null ? BFacets.NULL : rows[i].getSlotFacets(p);
    }

    private final BComponent[] rows;
    private int i = -1;
  }
}
