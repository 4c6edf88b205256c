/* Stand-in for the host framework: a property set to a value. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class SetOp
  extends SyncOp
{
  SetOp(BComponent c, String slotName, BValue value)
  {
    super(c, slotName);
    this.value = value;
  }

  public int getId() { return 's'; }
  void body(SyncEncoder e) throws IOException { e.slotValue(getComponent(), getSlotName(), value); }
  void commit(Context cx) throws Exception { getComponent().set(slot().asProperty(), value, cx); }

  private final BValue value;
}
