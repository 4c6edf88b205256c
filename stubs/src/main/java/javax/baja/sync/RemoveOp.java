/* Stand-in for the host framework: the 'v' op, a slot removed. */
package javax.baja.sync;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

final class RemoveOp
  extends SyncOp
{
  RemoveOp(BComponent c, String slotName) { super(c, slotName); }

  public int getId() { return 'v'; }
  void commit(Context cx) throws Exception { getComponent().remove(slot().asProperty(), cx); }
}
