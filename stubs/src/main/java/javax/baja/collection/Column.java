/* Stand-in for the host framework: a table column. */
package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public final class Column
{
  public Column(String name, String displayName, Type type, int flags, BFacets facets)
  {
    this.name = name;
    this.displayName = displayName;
    this.type = type;
    this.flags = flags;
    this.facets = facets;
  }

  public String getName() { return name; }
  public String getDisplayName(Context cx) { return displayName; }
  public Type getType() { return type; }
  public int getFlags() { return flags; }
  public BFacets getFacets() { return facets; }

  private final String name, displayName;
  private final Type type;
  private final int flags;
  private final BFacets facets;
}
