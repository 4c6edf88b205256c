/* Stand-in for the host framework: a walk over the rows of a table. */
package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

public interface TableCursor
  extends Cursor
{
  BObject get(Column column);
  BFacets getFacets(Column column);
}
