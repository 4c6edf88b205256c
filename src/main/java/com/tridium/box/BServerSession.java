package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONObject;

/**
 * BServerSession represents a WebClient session on the server side,
 * which contains all of the handlers required for the WebClient session to work.
 *
 */
public final class BServerSession
  extends BComponent
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.box.BServerSession(4010109292:199296179)1.0$ @*/

  //region Property "userName"

  /**
   * Slot for the {@code userName} property.
   * Property to identify the user connected/connecting with this session.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, "", null);

  /**
   * Get the {@code userName} property.
   * Property to identify the user connected/connecting with this session.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the {@code userName} property.
   * Property to identify the user connected/connecting with this session.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

  //endregion Property "userName"

  //region Property "created"

  /**
   * Slot for the {@code created} property.
   * Timestamp associated with session creation.
   * @see #getCreated
   * @see #setCreated
   */
  public static final Property created = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BAbsTime.NULL, null);

  /**
   * Get the {@code created} property.
   * Timestamp associated with session creation.
   * @see #created
   */
  public BAbsTime getCreated() { return (BAbsTime)get(created); }

  /**
   * Set the {@code created} property.
   * Timestamp associated with session creation.
   * @see #created
   */
  public void setCreated(BAbsTime v) { set(created, v, null); }

  //endregion Property "created"

  //region Property "lastPollChanges"

  /**
   * Slot for the {@code lastPollChanges} property.
   * Identify the last time that a pollChanges method was invoked for this
   * session.
   * @see #getLastPollChanges
   * @see #setLastPollChanges
   */
  public static final Property lastPollChanges = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BAbsTime.NULL, null);

  /**
   * Get the {@code lastPollChanges} property.
   * Identify the last time that a pollChanges method was invoked for this
   * session.
   * @see #lastPollChanges
   */
  public BAbsTime getLastPollChanges() { return (BAbsTime)get(lastPollChanges); }

  /**
   * Set the {@code lastPollChanges} property.
   * Identify the last time that a pollChanges method was invoked for this
   * session.
   * @see #lastPollChanges
   */
  public void setLastPollChanges(BAbsTime v) { set(lastPollChanges, v, null); }

  //endregion Property "lastPollChanges"

  //region Action "renew"

  /**
   * Slot for the {@code renew} action.
   * When this is invoked it will update the timer so the session will
   * not be terminated.
   * @see #renew()
   */
  public static final Action renew = newAction(Flags.HIDDEN | Flags.ASYNC, null);

  /**
   * Invoke the {@code renew} action.
   * When this is invoked it will update the timer so the session will
   * not be terminated.
   * @see #renew
   */
  public void renew() { invoke(renew, null, null); }

  //endregion Action "renew"

  //region Action "expire"

  /**
   * Slot for the {@code expire} action.
   * Expires the session and removes it from its parent.
   * @see #expire()
   */
  public static final Action expire = newAction(Flags.HIDDEN | Flags.ASYNC, null);

  /**
   * Invoke the {@code expire} action.
   * Expires the session and removes it from its parent.
   * @see #expire
   */
  public void expire() { invoke(expire, null, null); }

  //endregion Action "expire"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerSession.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public boolean isParentLegal(final BComponent parent)
  {
    // getBoxService casts the parent, so a session must live under a BServerSessionChannel.
    return parent instanceof BServerSessionChannel;
  }

  @Override
  public void started()
    throws Exception
  {
    // This count is balanced by the decrement in stopped().
    getBoxService().incrementSessionCount();
    setCreated(BAbsTime.now());
    // This schedules the first expiry. doRenew only schedules while the component is running,
    // which is true here.
    renew();
    if (log.isTraceOn())
    {
      log.trace("Server Session Started: " + toPathString());
    }
  }

  @Override
  public void stopped()
    throws Exception
  {
    getBoxService().decrementSessionCount();
  }

  @Override
  public boolean isNavChild()
  {
    return false;
  }

  private final BBoxService getBoxService()
  {
    return ((BServerSessionChannel) getParent()).getBoxService();
  }

  /**
   * This renews the Server Session so it is not reaped for lack of poll, and writes out
   * the events detached from each of its Server Session Handlers.
   *
   * @param writer The writer the events are written to.
   * @param cx     The context of the request.
   */
  public final void pollChanges(final BoxWriter writer, final Context cx)
    throws Exception
  {
    // Polling renews the session, so a client that only polls still keeps it alive.
    setLastPollChanges(BAbsTime.now());
    // Now lets renew the session to ensure we don't time out if just doing polling.
    renew();
    if (log.isTraceOn())
    {
      log.trace("Server Session Poll Changes: " + toPathString());
    }
    final BServerSessionHandler[] handlers = (BServerSessionHandler[]) getChildren(BServerSessionHandler.class);
    writer.array();
    {
      for (int i = 0; i < handlers.length; i++)
      {
        // We need to get the Array of events that are currently attached to the handler.
        writer.object();
        // Handler ids are stored escaped as slot names and unescaped for the client, which
        // reverses the escaping done on create.
        writer.key(KEY_SCHDLR_ID).value(SlotPath.unescape(handlers[i].getName()));
        writer.key(KEY_EVENTS);
        handlers[i].detachEvents(writer, cx);
        writer.endObject();
      }
    }
    writer.endArray();
  }

  public final void makeServerSessionHandler(final JSONObject req, final BoxWriter writer, final Context cx)
    throws Exception
  {
    final String scID = SlotPath.escape(req.getString(KEY_SCHDLR_ID));
    final Type scType = Sys.getType(req.getString(KEY_SCHDLR_TYPE));
    // The type is checked before it is instantiated, so only handler types are ever added as
    // children.
    if (!BServerSessionHandler.class.isAssignableFrom(scType.getTypeClass()))
    {
      throw new Exception(
        "Invalid Server Session Handler Type: " + scType);
    }
    final Object scArg = req.get(KEY_SCHDLR_ARGS);
    final BServerSessionHandler sh = (BServerSessionHandler) scType.getInstance();
    final Property p = add(scID, sh, Flags.READONLY | Flags.TRANSIENT);
    final Object result;
    try
    {
      result = sh.init(scArg, cx);
    }
    catch (Exception e)
    {
      // If init fails, the handler is removed, so no half-initialised handler stays under the
      // session.
      remove(p);
      throw e;
    }
    writer.value(result);
  }

  public final void removeServerSessionHandler(final JSONObject req, final Context cx)
    throws Exception
  {
    final String id = SlotPath.escape(req.getString(KEY_SCHDLR_ID));
    remove(id);
  }

  /**
   * This should locate the BServerSessionHandler referenced in the request
   * and dispatch to it.
   *
   * @param req    The request naming the handler, its key and optional arguments.
   * @param writer The writer the handler writes its response to.
   * @param cx     The context of the request.
   */
  public final void service(final JSONObject req, final BoxWriter writer, final Context cx)
    throws Exception
  {
    final String id = SlotPath.escape(req.getString(KEY_SCHDLR_ID));
    // The key is interned so that handlers can match it with == against their string constants.
    final String key = req.getString(KEY_SCHDLR_KEY).intern();
    Object payload = null;
    if (req.has(KEY_SCHDLR_ARGS))
    {
      payload = req.get(KEY_SCHDLR_ARGS);
    }

    final BServerSessionHandler handler = (BServerSessionHandler) get(id);
    if (handler == null)
    {
      throw new Exception("Could not find Server Session Handler: " + id);
    }
    // A false return means the handler does not know this key. That is reported as an error
    // instead of producing an empty response.
    if (!handler.service(key, payload, writer, cx))
    {
      throw new Exception(
        "Unsupported Key: " + key + " for Server Session Handler: " + id);
    }
  }

  public final void doRenew()
  {
    // Cancelling first keeps at most one expiry pending. The initial expiredTicket makes this safe
    // before anything is scheduled.
    expireTicket.cancel();
    if (isRunning())
    {
      // The session expires 60 seconds after the last renew or poll, unless it is renewed again.
      expireTicket = Clock.schedule(this, serverSessionExpiryTime, expire, null);
    }

  }

  public final void doExpire()
  {
    if (log.isTraceOn())
    {
      log.trace("Server Session Expired: " + toPathString());
    }
    final BBoxService service = getBoxService();
    if (service.hasListeners())
    {
      service.notifyListeners(BFacets.DEFAULT, BBoxRecordType.status,
        "Server Session Expired: " + toPathString());
    }
    // The pending ticket is cancelled before the session is removed, so no expiry fires on a
    // detached session.
    expireTicket.cancel();
    ((BComponent) getParent()).remove(this);
  }

  private Clock.Ticket expireTicket = Clock.expiredTicket;
  /**
   * This is 60000 ms, which is 60 seconds.
   */
  private static final BRelTime serverSessionExpiryTime = BRelTime.make(60000L);
  private static final String KEY_SCHDLR_ID = "scid";
  private static final String KEY_SCHDLR_TYPE = "scts";
  private static final String KEY_SCHDLR_ARGS = "scarg";
  private static final String KEY_SCHDLR_KEY = "sck";
  private static final String KEY_EVENTS = "evs";
  private static final Log log = Log.getLog("box.serverSession");
}
