/* Stand-in for the host framework: a dynamic slot renamed. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public final class RenameOp
  extends SyncOp
{
  RenameOp(BComponent c, String oldName, String newName)
  {
    super(c, oldName);
    this.newName = newName;
  }

  public int getId() { return 'r'; }
  public String getNewName() { return newName; }

  void attrs(IEncoderPlugin p) throws IOException { p.attr("nn", newName); }
  void commit(Context cx) throws Exception { getComponent().rename(slot().asProperty(), newName, cx); }

  private final String newName;
}
