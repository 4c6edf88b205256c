/* Stand-in for the host framework: records the changes of the components it loaded or subscribed
   to (and of their children as deep as they were loaded) as sync ops, until they are detached. */
package javax.baja.sync;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

public class ProxyBroker
  implements BComponentSpace.Listener
{
  public ProxyBroker(BComponentSpace space)
  {
    this.space = space;
    buffer = new SyncBuffer(space, true);
  }

  public void start() { space.addListener(this); }
  public void stop() { space.removeListener(this); }

  public synchronized void loadOp(BComponent c, int depth)
  {
    watch(c, depth);
    buffer.add(new LoadOp(c, depth));
  }

  public synchronized void subscribeOp(BComponent c, int depth) { loadOp(c, depth); }

  public synchronized void unsubscribe(BComponent c) { watched.remove(c); }

  public synchronized SyncBuffer detachBuffer()
  {
    SyncBuffer b = buffer;
    buffer = new SyncBuffer(space, true);
    return b;
  }

  public synchronized void changed(BComponent c, char id, Slot slot, String oldName)
  {
    if (!watched.contains(c)) return;
    String name = slot.getName();
    switch (id)
    {
      case 's':
        buffer.add(new SetOp(c, name, copy(c.get((Property)slot))));
        break;
      case 'a':
        buffer.add(new AddOp(c, name, copy(c.get((Property)slot)), c.getFlags(slot), c.getSlotFacets(slot)));
        break;
      case 'v':
        buffer.add(new RemoveOp(c, name));
        break;
      case 'r':
        buffer.add(new RenameOp(c, oldName, name));
        break;
      case 'f':
        buffer.add(new SetFlagsOp(c, name, c.getFlags(slot)));
        break;
      case 'x':
        buffer.add(new SetFacetsOp(c, name, c.getSlotFacets(slot)));
        break;
    }
  }

  private void watch(BComponent c, int depth)
  {
    watched.add(c);
    if (depth != 0) for (BComponent kid : c.getChildren(BComponent.class)) watch(kid, depth - 1);
  }

  /** Components are sent as themselves; other complex values as they are now. */
  private static BValue copy(BValue v) { return v.isComponent() ? v : v.newCopy(); }

  private final BComponentSpace space;
  private final Set<BComponent> watched = Collections.newSetFromMap(new IdentityHashMap<>());
  private SyncBuffer buffer;
}
