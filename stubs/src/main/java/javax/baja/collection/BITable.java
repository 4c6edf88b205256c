/* Stand-in for the host framework: a list of rows with columns; its cursor is a TableCursor. */
package javax.baja.collection;

import javax.baja.sys.BFacets;

public interface BITable
  extends BIList
{
  ColumnList getColumns();
  BFacets getTableFacets();
}
