/* Stand-in for the host framework: the 'l' op, a component loaded to a depth. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

final class LoadOp
  extends SyncOp
{
  LoadOp(BComponent c, int depth)
  {
    super(c, null);
    this.depth = depth;
  }

  public int getId() { return 'l'; }
  void body(SyncEncoder e) throws IOException { e.component(getComponent(), depth + 1); }
  void commit(Context cx) {}

  private final int depth;
}
