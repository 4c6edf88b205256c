/* Stand-in for the host framework: a dynamic property added; a name ending in '?' asks for a
   unique name, given by getNewSlotName() once committed. */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class AddOp
  extends SyncOp
{
  AddOp(BComponent c, String slotName, BValue value, int flags, BFacets facets)
  {
    super(c, slotName);
    this.value = value;
    this.flags = flags;
    this.facets = facets;
  }

  public int getId() { return 'a'; }
  public String getNewSlotName() { return newSlotName; }

  void body(SyncEncoder e) throws IOException { e.slotValue(getComponent(), getSlotName(), value); }
  void commit(Context cx) { newSlotName = getComponent().add(getSlotName(), value, flags, facets, cx).getName(); }

  private final BValue value;
  private final int flags;
  private final BFacets facets;
  private String newSlotName;
}
