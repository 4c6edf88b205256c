/* Stand-in for the host framework: a slot's facets set. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public final class SetFacetsOp
  extends SyncOp
{
  SetFacetsOp(BComponent c, String slotName, BFacets facets)
  {
    super(c, slotName);
    this.facets = facets;
  }

  public int getId() { return 'x'; }

  void attrs(IEncoderPlugin p) throws IOException { p.attr("x", facets.encodeToString()); }
  void commit(Context cx) throws Exception { getComponent().setFacets(slot(), facets, cx); }

  private final BFacets facets;
}
