/* Stand-in for the host framework: a collection of objects. */
package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Cursor;

public interface BICollection
  extends BInterface
{
  Cursor cursor();

  /** This collection as a table; UnsupportedOperationException when it cannot be one. */
  BITable toTable();
}
