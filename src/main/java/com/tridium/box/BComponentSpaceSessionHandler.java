/*
 * Serves one client session against a single component space, whose ord arrives as the init
 * argument. init resolves the space, checks operator read on it and starts a ProxyBroker that
 * buffers changes for the client. service maps each action name to a private handler, and each
 * handler writes its reply through the BoxWriter. Outgoing sync ops are taken from the broker's
 * buffer and written by BsonSyncEncoder. Incoming ops are decoded by BsonSyncDecoder and committed
 * through BsonSyncBuffer. init must run before service, because the handlers and trace read the
 * space and broker fields it sets, and stopped shuts the broker down.
 */
package com.tridium.box;

import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BlackListedTypes;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.sys.schema.NProperty;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.control.BControlPoint;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusValue;
import javax.baja.sync.AddOp;
import javax.baja.sync.ProxyBroker;
import javax.baja.sync.RenameOp;
import javax.baja.sync.SetFacetsOp;
import javax.baja.sync.SetFlagsOp;
import javax.baja.sync.SetOp;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.SyncDecoder;
import javax.baja.sync.SyncEncoder;
import javax.baja.sync.SyncOp;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

import org.json.JSONArray;
import org.json.JSONObject;

/*
BComponentSpaceSessionHandler serves box requests against a component space and keeps the
remote side in sync through a ProxyBroker, encoding sync operations with the BsonSyncEncoder.
Black listed types are left out of the streamed values.
 */
public final class BComponentSpaceSessionHandler extends BServerSessionHandler
{
  /*-
  class BComponentSpaceSessionHandler
  {
    properties
    {
      spaceOrd : BOrd = BOrd.NULL
      {
        flags = Flags.READONLY
      }
    }
  }
  */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property spaceOrd = newProperty(Flags.READONLY, BOrd.NULL, null);
  
  /**
   * Get the {@code spaceOrd} property.
   * @see #spaceOrd
   */
  public final BOrd getSpaceOrd() { return (BOrd)get(spaceOrd); }
  
  /**
   * Set the {@code spaceOrd} property.
   * @see #spaceOrd
   */
  public final void setSpaceOrd(BOrd v) { set(spaceOrd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpaceSessionHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  private final static Log log = Log.getLog("box.compSpaceHandler");
  /**
   * Used only to trace properties whose encoding canSkipEncodingProperty forces despite the
   * superclass allowing a skip.
   */
  private final static Log skipValueLog = Log.getLog("box.compSpaceHandler.skipValues");
  
  /**
   * Set once by init from the ord argument; every handler resolves ords, handles and the root
   * against this space.
   */
  private BComponentSpace space;
  
////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////
  
  @Override
  public final Object init(Object arg, Context cx) {
    // The argument's string form is taken as an ord, so any object whose toString yields an ord
    // works here.
    BOrd spaceOrd = BOrd.make(arg.toString());
    // space is assigned before anything calls trace, because trace prefixes each message with
    // space.getNavOrd().
    space = (BComponentSpace)spaceOrd.get(null, cx);
    BUser user = cx.getUser();
    // A user without operator read on the space fails here, before the ord is stored or a broker
    // is created.
    user.check(space, BPermissions.operatorRead);
    setSpaceOrd(spaceOrd);
    // The broker is built on the resolved space and started, so later subscribe and load calls can
    // queue sync ops in its buffer.
    broker = new ProxyBroker(space);
    if (isTraceOn()) trace("ComponentSpace Server Session Broker Started");
    broker.start();
    
    return null;
  }
  /**
   * Writes the broker's pending sync ops to the writer by delegating to syncFromMaster.
   */
  public final void detachEvents(BoxWriter writer, Context cx)
    throws Exception
  {
    syncFromMaster(writer, cx);
  }
  @Override
  public final boolean service(String action, Object arg, BoxWriter writer, Context cx)
    throws Exception
  {
    boolean done = false;
    
    if (action == "syncTo")
    {
      syncToMaster((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "sub")
    {
      subscribe((JSONArray)arg, writer, cx);
      done = true;
    }
    else
    if (action == "unsub")
    {
      unsubscribe((JSONArray)arg, writer, cx);
      done = true;
    }
    else
    if (action == "loadSlots")
    {
      loadSlots((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "loadSlotPath")
    {
      loadSlotPath((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "loadRoot")
    {
      loadRoot(writer, cx);
      done = true;
    }
    else
    if (action == "handleToPath")
    {
      handleToPath((String)arg, writer, cx);
      done = true;
    }
    else
    if (action == "serviceToPath")
    {
      serviceToPath((String)arg, writer, cx);
      done = true;
    }
    else
    if (action == "invokeAction")
    {
      invokeAction((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "serverSideCall")
    {
      serverSideCall((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "getActionParameterDefault")
    {
      getActionParameterDefault((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "makeLink")
    {
      makeLink((JSONObject)arg, writer, cx);
      done = true;
    }
    else
    if (action == "navChildren")
    {
      getNavChildren((String)arg, writer, cx);
      done = true;
    }
    return done;
  }
  @Override
  public final void stopped()
    throws Exception
  {
    // broker stays null if init never ran, so the null check keeps stopped from failing in that
    // case.
    if (broker != null)
    {
      broker.stop();
    }
  }

////////////////////////////////////////////////////////////////
// Syncing Operations
////////////////////////////////////////////////////////////////
  
  private final void subscribe(JSONArray ords, BoxWriter writer,
                               Context cx)
    throws Exception
  {
    // Each entry of ords is an ord string resolved against the space, for example ["slot:/a",
    // "slot:/b"].
    if (isTraceOn()) trace("Subscribe : " + ords.join(","));
    JSONArray handles = new JSONArray();
    Array<BComponent> comps = new Array<>(BComponent.class);
    // First pass: every ord is resolved, loaded and permission-checked before anything is
    // subscribed, so one failed check leaves none of the components subscribed.
    for (int i=0; i<ords.length(); i++)
    {
      BOrd ord = BOrd.make(ords.getString(i));
      BComponent comp = ord.resolve(space).getComponent();
      // An ord that resolves to a non-component is skipped and gets no handle in the reply.
      if (comp == null) continue;
      comp.loadSlots();
      cx.getUser().check(comp, BPermissions.operatorRead);
      comps.add(comp);
    }
    // Second pass: only components that passed the read check are subscribed, and their handles
    // are collected in the same order.
    for (int i=0; i<comps.size(); i++)
    {
      BComponent comp = comps.get(i);
      broker.subscribeOp(comp, 0);
      handles.put(comp.getHandle());
    }
    // The reply is an object with "e" holding the sync ops buffered up to this point, after the
    // new subscriptions, and "h" holding the subscribed handles.
    writer.object();
    writer.key("e");
    detachEvents(writer, cx);
    writer.key("h").value(handles);
    writer.endObject();
  }
  private final void unsubscribe(
    JSONArray ords, BoxWriter writer, Context cx)
    throws Exception
  {
    if (isTraceOn()) trace("Unsubscribe: " + ords.join(","));
    // Unlike subscribe, no permission check is made here, and ords that are not components are
    // skipped silently.
    for (int i=0; i<ords.length(); i++)
    {
      BOrd ord = BOrd.make(ords.getString(i));
      BComponent comp = ord.resolve(space).getComponent();
      if (comp == null) continue;
      broker.unsubscribe(comp);
    }
    // The reply is always null, whether or not any component was found.
    writer.value(null);
  }

  private final void loadSlots(JSONObject arg, BoxWriter writer,
                               Context cx)
    throws Exception
  {
    // arg has "o", an ord resolved against the space, and "d", the depth passed to the broker's
    // load op.
    BOrd ord = BOrd.make(arg.getString("o"));
    BComponent comp = ord.resolve(space, cx).getComponent();
    // A missing component is not an error; the reply is null in both cases and only a found
    // component queues a load op.
    if (comp != null)
    {
      BUser user = cx.getUser();
      user.check(comp, BPermissions.operatorRead);
      int depth = arg.getInt("d");
      if (isTraceOn()) trace("Load: " + comp.toPathString() + " depth: " + depth);
      broker.loadOp(comp, depth);
    }
    writer.value(null);
  }
  private final void loadSlotPath(JSONObject arg, BoxWriter writer, Context cx) throws Exception
  {
    // "spi" is an array of objects, each with "o", an ord resolved from the base object, and "sn",
    // a slot name on that component. "bo" is the base ord.
    JSONArray spfx = arg.getJSONArray("spi");
    BOrd bord = BOrd.make(arg.getString("bo"));
    BObject baseObj = bord.resolve(space, cx).get();
    if (isTraceOn())
    {
      StringBuffer trace = new StringBuffer();
      trace.append("Load Slot Path: ").append(spfx.join(","));
      trace.append("\nBase Ord: ").append(arg.getString("bo"));
      trace(trace.toString());
    }
    writer.array();
    // One reply object per entry, but entries that resolve to non-components or name non-property
    // slots are skipped silently, so the reply can be shorter than spi.
    for (int i=0; i<spfx.length(); i++)
    {
      JSONObject spo = (JSONObject)spfx.get(i);                   
      BOrd ord = BOrd.make(spo.getString("o"));
      BObject obj = ord.get(baseObj, cx);
      if (obj.isComponent())
      {
        BComponent comp = obj.asComponent();
        // Slots are loaded before getSlot so that slots present only after loading can be found. A
        // slot name that still does not exist throws rather than being skipped.
        comp.loadSlots();
        BUser user = cx.getUser();
        user.check(comp, BPermissions.operatorRead);
        String slotName = spo.getString("sn");
        Slot slot = comp.getSlot(slotName);
        if (slot == null) throw new Exception("Slot doesn't exist: "+slotName+" at "+comp.getNavOrd());
        if (slot.isProperty())
        {
          Property p = slot.asProperty();
          BValue value = comp.get(p);
          
          // A component value is loaded and checked for read before it is encoded, so a user
          // without read on the child gets an exception instead of its slots.
          if (value instanceof BComponent)
          {
            BComponent child = (BComponent)value;
            child.loadSlots();
            user.check(child, BPermissions.operatorRead);
          }
          writer.object();
          writer.key("h").value(comp.getHandle());
          // The encoder writes into the same writer, so "v" below is filled by encoder.encode and
          // flushed before endObject closes the entry.
          BsonSyncEncoder encoder = new BsonSyncEncoder(new BsonEncoderPlugin(writer), cx);
          writer.key("n").value(p.getName());
          writer.key("dn").value(BsonEncoderPlugin.getSlotDisplayName(comp, p, cx));
          writer.key("d").value(getDisplay(encoder, comp, p, cx));
          // Flags go out only when some flag bit is set and facets only when non-null, so the
          // client must treat a missing "f" or "x" as none.
          int flags = comp.getFlags(p);
          if (flags > 0)
          {
            writer.key("f").value(Flags.encodeToString(flags));
          }
          BFacets facets = comp.getSlotFacets(p);
          if (!facets.isNull())
          {
            writer.key("x").value(facets.encodeToString());
          }
          writer.key("v");
          // A null name encodes the value alone under "v". flush is needed before endObject, or
          // buffered output could land after the object closes.
          encoder.encode(null, value, -1);
          encoder.flush();
          writer.endObject();
        }
      }
    }
    writer.endArray();
  }

  private final void loadRoot(BoxWriter writer, Context cx)
    throws Exception
  {
    if (isTraceOn()) trace("Load Root");
    // The reply gives only the root's handle and type name; its slots are fetched later with
    // loadSlots or subscribe.
    BComponent comp = space.getRootComponent();
    BUser user = cx.getUser();
    user.check(comp, BPermissions.operatorRead);
    writer.object();
    writer.key("h").value(comp.getHandle());
    writer.key("t").value(comp.getType().toString());
    writer.endObject();
  }

  private final void handleToPath(String handle, BoxWriter writer, Context cx)
    throws Exception
  {
    // The handle is turned into an ord by prefixing "h:", for example handle "2f" becomes "h:2f".
    // The reply is the body of the component's slot path.
    BComponent comp = (BComponent)BOrd.make("h:" + handle).get(space, cx);
    BUser user = cx.getUser();
    user.check(comp, BPermissions.operatorRead);
    writer.value(comp.getSlotPath().getBody());
  }  
  
  private final void serviceToPath(String service, BoxWriter writer, Context cx)
    throws Exception
  {
    // Same as handleToPath but with a "service:" ord, so the argument names a service type and the
    // reply is its slot path body.
    BComponent comp = (BComponent)BOrd.make("service:" + service).get(space, cx);
    BUser user = cx.getUser();
    user.check(comp, BPermissions.operatorRead);
    writer.value(comp.getSlotPath().getBody());
  }  
  
  private final void invokeAction(JSONObject arg, BoxWriter writer, Context cx)
    throws Exception
  {
    // arg has "h", the component handle, "a", the action name, and an optional "b", a BSON object
    // decoded into the action argument.
    BComponent comp = space.findByHandle(arg.getString("h"));
    comp.loadSlots();
    Action a = comp.getAction(arg.getString("a"));
    if (a == null) throw new Exception("Could not find Action for Invocation: " + arg.getString("a") + " on " + comp.getNavOrd());
    // checkInvoke tests the user's right to invoke this particular action, as opposed to the broad
    // read check used by the loading handlers.
    cx.getUser().checkInvoke(comp, a);
    JSONObject json = null;
    if (arg.has("b"))
    {
      json = arg.getJSONObject("b");
    }
    if (isTraceOn())
    {
      if (json != null) trace("Invoke Action arg: " + json.toString(2));
      trace("Invoking Action: " + comp.toPathString() + '.' + a.getName());
    }
    BValue actionArg = null;
    if (json != null)
    {
      actionArg = unmarshal(json);
    }
    BValue ret = null;
    try
    {
      // The failure is logged with the component path and action name, then rethrown so the caller
      // still sees the exception.
      ret = comp.invoke(a, actionArg, cx);
    }
    catch (Exception e)
    {
      log.error("Invoking Action: " + comp.toPathString() + ' ' + a.getName(), e);
      throw e;
    }
    // A non-null result is marshalled with an all-permissions context, so every part of the
    // returned value is written regardless of the user's slot permissions.
    writer.value(ret == null ? null : new BoxString(BsonEncoderPlugin.marshal(ret, new AllPermissionsContext(cx))));
  }
  
  private final void getActionParameterDefault(JSONObject arg, BoxWriter writer, Context cx)
    throws Exception
  {
    // Looks up the action exactly as invokeAction does and needs the same invoke permission, but
    // only reads the default argument value and never invokes the action.
    BComponent comp = space.findByHandle(arg.getString("h"));
    comp.loadSlots();
    Action a = comp.getAction(arg.getString("a"));
    if (a == null) throw new Exception("Could not find Action for parameter default: " + arg.getString("a") + " on " + comp.getNavOrd());
    cx.getUser().checkInvoke(comp, a);
    if (isTraceOn()) trace("getActionParameterDefault: " + comp.toPathString() + '.' + a.getName());
    BValue ret = null;
    try
    {
      ret = comp.getActionParameterDefault(a);
    }
    catch (Exception e)
    {
      log.error("getActionParameterDefault: " + comp.toPathString() + ' ' + a.getName(), e);
      throw e;
    }
    writer.value(ret == null ? null : new BoxString(BsonEncoderPlugin.marshal(ret, new AllPermissionsContext(cx))));
  }

  public final void serverSideCall(JSONObject arg, BoxWriter writer, Context cx)
    throws Exception
  {
    // arg has "h", the component handle, "ts", the agent type, "m", the method name, and an
    // optional "b" argument object.
    BComponent comp = space.findByHandle(arg.getString("h"));
    comp.loadSlots();
    String agentTypeStr = arg.getString("ts");
    String method = arg.getString("m");
    JSONObject json = null;
    if (arg.has("b"))
    {
      json = arg.getJSONObject("b");
    }
    if (isTraceOn())
    {
      if (json != null) trace("Server Side Call arg: " + json.toString(2));
      trace("Invoking Server Side Call: " + comp.toPathString() + " -> " + agentTypeStr + " - " + method);
    }
    BValue callArg = null;
    if (json != null)
    {
      callArg = unmarshal(json);
    }
    BValue ret = null;
    try
    {
      AgentList agents = comp.getAgents(cx);
      // Agents of the component are narrowed to the requested type, and the default one is used.
      // Its type must implement BIServerSideCallHandler.
      AgentList agentCol = agents.filter(AgentFilter.is(agentTypeStr));
      AgentInfo ai = agentCol.getDefault();
      if (!ai.getAgentType().is(BIServerSideCallHandler.TYPE)) throw new Exception(agentTypeStr + " must implement BIServerSideCallHandler!");      
      BPermissions perms = ai.getRequiredPermissions();
      // When the agent declares no required permissions, or none at all, operator invoke is
      // required instead.
      if (perms == null || perms == BPermissions.none) perms = BPermissions.operatorInvoke;
      cx.getUser().check(comp, perms);
      BIServerSideCallHandler handler = (BIServerSideCallHandler)ai.getAgentType().getInstance();
      boolean valid = false;
      // The method is found by reflection: the first public method with the requested name whose
      // parameters are exactly (BComponent, Context) or (BComponent, BValue, Context). Overloads
      // with other signatures are passed over. The two-parameter form never receives the decoded
      // argument.
      for (Method m : handler.getClass().getMethods())
      {
        if (!m.getName().equals(method)) continue;
        Class[] paramTypes = m.getParameterTypes();
        if (paramTypes.length == 2
          && paramTypes[0].equals(BComponent.class)
          && paramTypes[1].equals(Context.class))
        {
          ret = (BValue)m.invoke(handler, comp, cx);
          valid = true;
          break;
        }
        if (paramTypes.length == 3
          && paramTypes[0].equals(BComponent.class)
          && paramTypes[1].equals(BValue.class)
          && paramTypes[2].equals(Context.class))
        {
          ret = (BValue)m.invoke(handler, comp, callArg, cx);
          valid = true;
          break;
        }
      }
      // If no method with an accepted signature matched, the request fails with the method name in
      // the message.
      if (!valid) throw new UnsupportedOperationException("Could not find valid Server Side Call: " + method);
    }
    catch (Exception e)
    {
      log.error("Invoking Server Side Call: " + comp.toPathString() + " -> " + agentTypeStr + " - " + method, e);
      throw e;
    }
    // Only a mounted component result is marshalled with the caller's permissions.
    Context writerCx = cx;
    // A null result, a non-component result or an unmounted component falls back to the
    // all-permissions context.
    if (ret == null || !ret.isComponent() || !ret.asComponent().isMounted())
    {
      writerCx = new AllPermissionsContext(cx);
    }    
    writer.value(ret == null ? null : new BoxString(BsonEncoderPlugin.marshal(ret, writerCx)));
  }

  private final void makeLink(JSONObject arg, BoxWriter writer, Context cx)
    throws Exception
  {
    // "s"/"ss" name the source handle and slot, and "t"/"ts" the target handle and slot. Each
    // missing piece throws with the value that failed.
    BComponent source = space.findByHandle(arg.getString("s"));
    if (source == null) throw new Exception("Could not find Source: " + arg.getString("s"));
    source.loadSlots();
    Slot sSlot = source.getSlot(arg.getString("ss"));
    if (sSlot == null) throw new Exception("Could not find Source Slot: " + arg.getString("ss"));
    BComponent target = space.findByHandle(arg.getString("t"));
    if (target == null) throw new Exception("Could not find Target: " + arg.getString("t"));
    target.loadSlots();
    Slot tSlot = target.getSlot(arg.getString("ts"));
    if (tSlot == null) throw new Exception("Could not find Target Slot: " + arg.getString("ts"));
    // The link comes from target.makeLink with the caller's context and is returned marshalled
    // with all permissions.
    BLink link = target.makeLink(source, sSlot, tSlot, cx);
    writer.value(new BoxString(BsonEncoderPlugin.marshal(link, new AllPermissionsContext(cx))));
  }


  public final void getNavChildren(String handle, BoxWriter writer, Context cx)
    throws Exception
  {
    BComponent comp = space.findByHandle(handle);
    if (comp == null) throw new Exception("Could not find Component: " + handle);
    cx.getUser().check(comp, BPermissions.operatorRead);
    // Only children the user may read are listed. A child that is not BIProtected has no
    // permission check and is always listed.
    BINavNode[] kids = comp.getNavChildren();
    writer.array();
    for (int i=0; i<kids.length; i++)
    {
      boolean write = false;
      if (kids[i] instanceof BIProtected)
      {
        if (cx.getUser().getPermissionsFor((BIProtected)kids[i]).hasOperatorRead())
        {
          write = true;
        }
      }
      else
      {
        write = true;
      }
      if (write)
      {
        // Each reply entry is a child's nav ord, not a handle.
        writer.value(kids[i].getNavOrd());
      }
    }
    writer.endArray();
  
  }

////////////////////////////////////////////////////////////////
// Sync to and from Master
////////////////////////////////////////////////////////////////

  // Sync encoder writing through the BSON plugin, adding display information for each sync op.
  private static final class BsonSyncEncoder
    extends SyncEncoder
  {
    /**
     * Wraps the BSON plugin so that sync ops and values go through the BsonEncoderPlugin hooks and
     * the shared black list.
     */
    public BsonSyncEncoder(ValueDocEncoder.IEncoderPlugin plugin, Context cx) throws Exception
    {
      super(plugin, cx);
    }
    @Override
    protected final void encodingSlot(BComplex complex, Slot slot)
      throws IOException
    {
      BsonEncoderPlugin.encodingSlotBson(this, complex, slot);
    }
    @Override
    protected final void encodingValue(BValue value, Context cx)
      throws IOException
    {
      BsonEncoderPlugin.encodingValueBson(this, value, cx);
    }
    @Override
    protected final void encodingSyncOp(SyncOp op) throws IOException
    {
      // Ops without a component get no extra attributes. Every other op gets "cd", the component's
      // string form, and "cdn", its display name, before any per-type data.
      BComponent comp = op.getComponent();
      if (comp == null)
      {
        return;
      }
      plugin.attr("cd", comp.toString(getContext()));      
      plugin.attr("cdn", comp.getDisplayName(getContext()));
      
      // SetOp and AddOp add only "dn". RenameOp adds "dn" and "d" for the new name, while
      // SetFacetsOp and SetFlagsOp add "d" only when the slot is a property. A slot that no longer
      // exists ends the method early, and other op types carry only cd and cdn.
      if (op instanceof SetOp)
      {
        SetOp setOp = (SetOp)op;
        Property prop = comp.getProperty(setOp.getSlotName());
        if (prop == null) return;
        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
      }
      else
      if (op instanceof AddOp)
      {
        AddOp addOp = (AddOp)op;
        Property prop = comp.getProperty(addOp.getSlotName());
        if (prop == null) return;
        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
      }
      else
      if (op instanceof RenameOp)
      {
        RenameOp renameOp = (RenameOp)op;
        Property prop = comp.getProperty(renameOp.getNewName());
        if (prop == null) return;
        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, prop, getContext()));
        plugin.attr("d", getDisplay(this, comp, prop, getContext()));
      }
      else
      if (op instanceof SetFacetsOp)
      {
        SetFacetsOp setFacetsOp = (SetFacetsOp)op;
        Slot slot = comp.getSlot(setFacetsOp.getSlotName());
        if (slot == null) return;
        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, slot, getContext()));
        if (slot.isProperty())
        {
          plugin.attr("d", getDisplay(this, comp, slot.asProperty(), getContext()));
        }
      }
      else
      if (op instanceof SetFlagsOp)
      {
        SetFlagsOp setFlagsOp = (SetFlagsOp)op;
        Slot slot = comp.getSlot(setFlagsOp.getSlotName());
        if (slot == null) return;
        plugin.attr("dn", BsonEncoderPlugin.getSlotDisplayName(comp, slot, getContext()));
        if (slot.isProperty())
        {
          plugin.attr("d", getDisplay(this, comp, slot.asProperty(), getContext()));
        }
      }
    }
    @Override
    public final boolean isTypeBlackListed(Type t)
    {
      return BlackListedTypes.isTypeBlackListed(t);
    }
    @Override
    protected final boolean canSkipEncodingProperty(BComplex complex, Property prop, BValue value, BPermissions perms)
    {
      boolean skip = super.canSkipEncodingProperty(complex, prop, value, perms);
      if (!skip || value.isComponent())
      {
        return skip;
      }
      boolean containerEnabled = true;
      String reason = "none";
      if (complex instanceof BControlPoint)
      {
        // For a control point's status value, the point's current facets are compared with the
        // value held in its "facets" property's NProperty. Any difference forces the value to be
        // encoded.
        if (value instanceof BStatusValue)
        {
          BControlPoint p = (BControlPoint)complex;
          BFacets pointFacets = p.getFacets();
          NProperty nProperty = (NProperty)p.getProperty("facets");
          BFacets optFacets = (BFacets)nProperty.value;
          containerEnabled = pointFacets.equals(optFacets);
          reason = "control point";
        }
      }
      else
      {
        // Merge the slot facets up to the nearest containing component.
        BFacets slotFacets = prop.getFacets();
        BFacets optFacets = BFacets.DEFAULT;
        // Inside a struct, the slot facets are merged level by level up the parent chain, starting
        // from DEFAULT, until a component is reached. For example, a value two structs deep merges
        // three levels of slot facets.
        if (!(complex instanceof BComponent))
        {
          BComplex tmpComplex = complex;
          Property tmpProperty = prop;
          while (tmpComplex != null && tmpProperty != null)
          {
            optFacets = BFacets.make(optFacets, tmpComplex.getSlotFacets(tmpProperty));
            if (tmpComplex instanceof BComponent)
            {
              break;
            }
            tmpProperty = tmpComplex.getPropertyInParent();
            tmpComplex = tmpComplex.getParent();
          }
        }
        else
        {
          // Directly on a component, only that component's slot facets for the property are
          // compared.
          optFacets = complex.getSlotFacets(prop);
          reason = "component";
        }
        // When the merged facets differ from the property's declared facets, the value would
        // display differently, so it is encoded rather than skipped.
        containerEnabled = slotFacets.equals(optFacets);
      }
      // reason is used only in the trace message. It stays "none" for the struct path and for a
      // control point whose value is not a status value.
      if (!containerEnabled)
      {
        skip = false;
        if (skipValueLog.isTraceOn())
        {
          BComponent parentComp = complex.getParentComponent();
          if (parentComp != null)
          {
            skipValueLog.trace("Not skipping encoding: " + parentComp.toPathString() + " -> " + prop.getName() +  " -> Optimization: " + reason);
          }
        }
      }
      return skip;
    }
  }
  /**
   * Returns the property's value formatted with the context merged from its slot facets, or an
   * empty string when the value's type is black listed by enc.
   */
  private static final String getDisplay(ValueDocEncoder enc, BComplex complex, Property prop, Context cx)
  {
    BValue value = complex.get(prop);
    if (enc.isTypeBlackListed(value.getType()))
    {
      return "";
    }
    Context mergedCx = ValueDocEncoder.getMergedContext(complex, prop, cx);
    return value.toString(mergedCx);      
  }


  // Sync decoder reading through the BSON plugin, rejecting black listed types.
  private static final class BsonSyncDecoder
    extends SyncDecoder
  {
    /**
     * Constructed only by syncToMaster, where it applies the same black list as the encoders to
     * incoming ops.
     */
    private BsonSyncDecoder(ValueDocDecoder.IDecoderPlugin plugin)
      throws Exception
    {
      super(plugin);
    }
  
    @Override
    public final boolean isTypeBlackListed(Type t)
    {
      return BlackListedTypes.isTypeBlackListed(t);
    }
  
  }
  public final void syncFromMaster(BoxWriter writer, Context cx)
    throws Exception
  {
    // detachBuffer hands over the ops the broker has buffered, and these are encoded straight into
    // the writer. flush must run before the caller writes further keys.
    SyncBuffer buffer = broker.detachBuffer();
    BsonSyncEncoder encoder = new BsonSyncEncoder(new BsonEncoderPlugin(writer), cx);
    buffer.encode(encoder);
    encoder.flush();
    if (isTraceOn()) trace("syncFromMaster");
  }
  private final void syncToMaster(JSONObject arg, BoxWriter writer, Context cx)
    throws Exception
  {
    if (isTraceOn()) trace("syncToMaster: " + arg.toString(2));
    // arg is the client's BSON-encoded batch of ops. They are decoded into a non-subscribing
    // buffer on the space and committed with the caller's context.
    BsonSyncDecoder decoder = new BsonSyncDecoder(new BsonDecoderPlugin(arg));
    BsonSyncBuffer syncBuf = new BsonSyncBuffer(space, false);
    syncBuf.decode(decoder);
    syncBuf.commit(cx);
    
    writer.array();
    // commitOps is filled by the startCommit override during commit, so this loop reports the ops
    // commit actually started.
    for (int i = 0; i < syncBuf.commitOps.length; i++)
    {
      SyncOp op = syncBuf.commitOps[i];
      writer.object();
      // The op's numeric id is written as a one-character string.
      writer.key("id").value(String.valueOf((char)op.getId()));
      if (op instanceof AddOp)
      {
        AddOp addOp = (AddOp)op;
        String newName = addOp.getNewSlotName();
        // For an add, "nn" carries the slot name the op reports as new, so the client can learn
        // the name actually used. It is omitted when that name is null.
        if (newName != null)
        {
          writer.key("nn").value(newName);
        }
      }
      writer.endObject();
    }
    writer.endArray();
  }
  private static final class BsonSyncBuffer extends SyncBuffer
  {
    private BsonSyncBuffer(BComponentSpace space, boolean subscribing)
    {
      super(space, subscribing);
    }
    /**
     * Holds what the superclass's startCommit returned, so syncToMaster can read the committed ops
     * after commit.
     */
    private SyncOp[] commitOps;
    
    @Override
    protected final SyncOp[] startCommit(SyncOp[] ops, Context cx)
    {
      commitOps = super.startCommit(ops, cx);
      return commitOps;
    }
  }
  /**
   * Decodes single action or server side call arguments with the same black list as the sync
   * decoder.
   */
  private static final class BsonValueDecoder extends ValueDocDecoder
  {
    public BsonValueDecoder(ValueDocDecoder.IDecoderPlugin plugin)
      throws Exception
    {
      super(plugin);
    }
    @Override
    public final boolean isTypeBlackListed(Type t)
    {
      return BlackListedTypes.isTypeBlackListed(t);
    }
  }
  
  private final static BValue unmarshal(JSONObject json)
    throws Exception
  {
    BsonDecoderPlugin plugin = new BsonDecoderPlugin(json);
    BsonValueDecoder decoder = new BsonValueDecoder(plugin);
    // next moves the decoder onto the first encoded element; decode then builds the BValue from
    // it.
    decoder.next();
    return decoder.decode();
  }

  private final boolean isTraceOn()
  {
    return log.isTraceOn();
  }

  private final void trace(String msg)
  {
    // Every message is prefixed with the space's nav ord, so trace must not run before init has
    // set space.
    log.trace(space.getNavOrd().toString() + " -> " + msg);
  }
  
  /**
   * Created and started by init and stopped by stopped. Every sync, subscribe and load operation
   * goes through it.
   */
  private ProxyBroker broker;
}
