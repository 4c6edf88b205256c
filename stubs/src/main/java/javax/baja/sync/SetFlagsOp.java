/* Stand-in for the host framework: a slot's flags set. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

public final class SetFlagsOp
  extends SyncOp
{
  SetFlagsOp(BComponent c, String slotName, int flags)
  {
    super(c, slotName);
    this.flags = flags;
  }

  public int getId() { return 'f'; }

  void attrs(IEncoderPlugin p) throws IOException { p.attr("f", Flags.encodeToString(flags)); }
  void commit(Context cx) throws Exception { getComponent().setFlags(slot(), flags, cx); }

  private final int flags;
}
