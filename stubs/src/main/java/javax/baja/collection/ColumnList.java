/* Stand-in for the host framework: the columns of a table. */
package javax.baja.collection;

public final class ColumnList
{
  public ColumnList(Column[] columns) { this.columns = columns; }

  public Column[] list() { return columns.clone(); }

  private final Column[] columns;
}
