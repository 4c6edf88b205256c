/* Stand-in for the host framework: a tree of components under one root, with handles, and
   listeners told of every change to a mounted component. */
package javax.baja.space;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BOrd;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public class BComponentSpace
  extends BObject
  implements BIProtected
{
  /** A space named by its ORD scheme (for example "station"), mounting the root. */
  public BComponentSpace(String scheme, BComponent root)
  {
    this.scheme = scheme;
    this.root = root;
    root.mount(this);
  }

  public BComponent getRootComponent() { return root; }
  public BComponent findByHandle(String handle) { return handle == null ? null : handles.get(handle); }
  public BOrd getNavOrd() { return BOrd.make(scheme + ':'); }

  /** The permissions on the space are those on its root. */
  public BPermissions getPermissions(Context cx) { return root.getPermissions(cx); }

  public String toString(Context cx) { return getNavOrd().toString(); }

  // stand-in plumbing for BComponent and the sync brokers

  /** Told of a change: id 's' set, 'a' add, 'v' remove, 'r' rename (with the old name), 'f' flags, 'x' facets. */
  public interface Listener { void changed(BComponent c, char id, Slot slot, String oldName); }

  public void addListener(Listener l) { listeners.add(l); }
  public void removeListener(Listener l) { listeners.remove(l); }
  public void fire(BComponent c, char id, Slot slot, String oldName)
  {
    for (Listener l : listeners) l.changed(c, id, slot, oldName);
  }

  public String register(BComponent c)
  {
    String h = Integer.toHexString(nextHandle.incrementAndGet());
    handles.put(h, c);
    return h;
  }

  public void unregister(BComponent c) { handles.remove(String.valueOf(c.getHandle())); }

  private final String scheme;
  private final BComponent root;
  private final ConcurrentHashMap<String, BComponent> handles = new ConcurrentHashMap<>();
  private final AtomicInteger nextHandle = new AtomicInteger();
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
}
