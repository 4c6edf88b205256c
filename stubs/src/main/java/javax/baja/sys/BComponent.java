/* Stand-in for the host framework: a complex with dynamic slots, a lifecycle, actions, a handle
   once mounted in a component space, and change notices to that space. */
package javax.baja.sys;

import com.tridium.sys.schema.NAction;
import com.tridium.sys.schema.NProperty;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.user.BUser;

public class BComponent
  extends BComplex
  implements BINavNode, BIProtected
{
  public BComponent() {}

  public boolean isComponent() { return true; }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public final Property add(String name, BValue v) { return add(name, v, 0, null, null); }
  public final Property add(String name, BValue v, int flags) { return add(name, v, flags, null, null); }

  /** A name that is null or ends with '?' asks for a unique name made from it. */
  public final Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    if (name == null || name.endsWith("?"))
    {
      String base = name == null || name.length() == 1
        ? v.getType().getTypeName().toLowerCase() : name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; getSlot(name) != null; i++) name = base + i;
    }
    checkNewName(name);
    NProperty p = new NProperty(name, flags, v, facets);
    attach(v, p);
    addDynamic(p);
    notice('a', p, null, cx);
    return p;
  }

  public final void remove(String name)
  {
    Property p = getProperty(name);
    if (p == null) throw new BajaRuntimeException("No slot: " + name);
    remove(p, null);
  }

  public final void remove(BComponent child) { remove(child.getPropertyInParent(), null); }
  public final void remove(Property p) { remove(p, null); }

  public final void remove(Property p, Context cx)
  {
    if (!p.isDynamic()) throw new BajaRuntimeException("Cannot remove frozen slot: " + p.getName());
    if (getSlot(p.getName()) != p) throw new BajaRuntimeException("No slot: " + p.getName());
    BValue v = get(p);
    removeDynamic((NProperty)p);
    detach(v);
    notice('v', p, null, cx);
  }

  public final void rename(Property p, String newName, Context cx)
  {
    if (!p.isDynamic()) throw new BajaRuntimeException("Cannot rename frozen slot: " + p.getName());
    checkNewName(newName);
    String old = p.getName();
    ((NProperty)p).setName(newName);
    notice('r', p, old, cx);
  }

  /** A new slot name must be in its escaped form and not yet used. */
  private void checkNewName(String name)
  {
    if (!name.equals(SlotPath.escape(SlotPath.unescape(name))))
      throw new BajaRuntimeException("Invalid slot name: " + name);
    if (getSlot(name) != null) throw new BajaRuntimeException("Duplicate slot name: " + name);
  }

  /** The children that are instances of the class, in an array of that class. */
  public final BComponent[] getChildren(Class cls)
  {
    ArrayList<Object> list = new ArrayList<>();
    SlotCursor c = getProperties();
    while (c.next()) if (cls.isInstance(c.get())) list.add(c.get());
    return (BComponent[])list.toArray((Object[])Array.newInstance(cls, list.size()));
  }

  /** Slots are always loaded here. */
  public final void loadSlots() {}

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public final boolean isRunning() { return running; }

  /** Starts this component, then its children. */
  public final void start()
  {
    if (running) return;
    running = true;
    fw(11, null, null, null, null);
    // Each component here gets only started(), before its children start; the framework also calls
    // descendantsStarted() once the whole subtree is running, and this stub never does.
    for (BComponent c : getChildren(BComponent.class)) c.start();
  }

  /** Stops the children, then this component. */
  public final void stop()
  {
    if (!running) return;
    for (BComponent c : getChildren(BComponent.class)) c.stop();
    running = false;
    fw(12, null, null, null, null);
  }

  /** Framework calls: 11 = started, 12 = stopped. */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    try
    {
      if (x == 11) started();
      else if (x == 12) stopped();
    }
    catch (Exception e)
    {
      log.error((x == 11 ? "Cannot start " : "Cannot stop ") + toPathString(), e);
    }
    return null;
  }

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void changed(Property p, Context cx) {}
  public boolean isParentLegal(BComponent parent) { return true; }

////////////////////////////////////////////////////////////////
// Actions, agents and links
////////////////////////////////////////////////////////////////

  /** Runs the action's do-method, which may take the argument, the context, both or neither. */
  public final BValue invoke(Action a, BValue arg, Context cx)
  {
    String name = ((NAction)a).getMethodName();
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(name)) continue;
      Class<?>[] p = m.getParameterTypes();
      Object[] args;
      if (p.length == 0) args = new Object[0];
      else if (p.length == 1) args = new Object[] { p[0] == Context.class ? cx : arg };
      else args = new Object[] { arg, cx };
      try
      {
        return (BValue)m.invoke(this, args);
      }
      catch (InvocationTargetException e)
      {
        if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
        throw new BajaRuntimeException("Action failed: " + a.getName(), e.getCause());
      }
      catch (IllegalAccessException | IllegalArgumentException e)
      {
        throw new BajaRuntimeException("Cannot invoke " + name, e);
      }
    }
    throw new BajaRuntimeException("No method for action: " + name);
  }

  public final BValue getActionParameterDefault(Action a)
  {
    BValue def = a.getParameterDefault();
    return def == null ? null : def.newCopy();
  }

  public final AgentList getAgents(Context cx)
  {
    Type[] types = Sys.getRegistry().getAgents(getType());
    AgentInfo[] infos = new AgentInfo[types.length];
    for (int i = 0; i < types.length; i++) infos[i] = new AgentInfo(types[i]);
    return new AgentList(infos);
  }

  /** A link from the source's slot to this component's slot; the caller adds it. */
  public BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    return new BLink(BOrd.make("h:" + source.getHandle()), sourceSlot.getName(), targetSlot.getName(), true);
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  public final Object getHandle() { return handle; }
  public final boolean isMounted() { return space != null; }
  public final BComponentSpace getComponentSpace() { return space; }
  public final SlotPath getSlotPath() { return space == null ? null : new SlotPath(toPathString()); }

  /** Mounts this component and its children in a space (stand-in plumbing for the space). */
  public final void mount(BComponentSpace s)
  {
    if (space == s) return;
    space = s;
    handle = s.register(this);
    for (BComponent c : getChildren(BComponent.class)) c.mount(s);
  }

  final void attached(BComponent parent)
  {
    if (parent.space != null) mount(parent.space);
    if (parent.running) start();
  }

  final void detached()
  {
    stop();
    unmount();
  }

  private void unmount()
  {
    for (BComponent c : getChildren(BComponent.class)) c.unmount();
    if (space != null) space.unregister(this);
    space = null;
    handle = null;
  }

  final void fire(char id, Slot slot, String oldName, Context cx)
  {
    if (id == 's') changed(slot.asProperty(), cx);
    if (space != null) space.fire(this, id, slot, oldName);
  }

////////////////////////////////////////////////////////////////
// Nav and security
////////////////////////////////////////////////////////////////

  public boolean isNavChild() { return true; }
  public String getNavName() { return getName(); }
  public String getNavDisplayName(Context cx) { return getDisplayName(cx); }
  public String getNavDescription(Context cx) { return getType().toString(); }
  public BOrd getNavOrd() { return space == null ? BOrd.NULL : BOrd.make(space.getNavOrd() + "|" + getSlotPath()); }
  public BIcon getNavIcon() { return getIcon(); }
  public boolean hasNavChildren() { return getNavChildren().length > 0; }

  public BINavNode[] getNavChildren()
  {
    ArrayList<BINavNode> list = new ArrayList<>();
    for (BComponent c : getChildren(BComponent.class)) if (c.isNavChild()) list.add(c);
    return list.toArray(new BINavNode[0]);
  }

  /** The user's permissions; all when there is no user. */
  public BPermissions getPermissions(Context cx)
  {
    BUser user = cx == null ? null : cx.getUser();
    return user == null ? BPermissions.all : user.getPermissions();
  }

  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Component");
    out.prop("Type", getType());
    out.prop("Handle", handle);
    out.prop("Running", running);
    SlotCursor c = getProperties();
    while (c.next()) out.prop(c.property().getName(), c.get().toString(null));
    out.endProps();
  }

  private volatile boolean running;
  private BComponentSpace space;
  private Object handle;
  private static final Log log = Log.getLog("sys.component");

  public static final Type TYPE = Sys.loadType(BComponent.class);
}
