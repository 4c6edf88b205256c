package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.json.JSONObject;

/**
 * BServerSessionChannel is a Box channel that is used to create and delete
 * server sessions, to poll them for changes and to manage and call their
 * server session handlers. A server session is only accessible to the user
 * that created it.
 *
 * @see BServerSession
 * @see BServerSessionHandler
 */
public final
class BServerSessionChannel extends BBoxChannel
{
  /**
   * Context key under which a new session's name is stored, so later requests on a Box context can
   * omit "id".
   */
  private final static String serverSessionIdKey = "serverSessionId";
  /**
   * Static, so the session-limit check and the add are atomic across every instance of this
   * channel.
   */
  private final static Object monitor = new Object();


//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BServerSessionChannel()
  {
    super();
  }


//////////////////////////////////////////////////////////////////////////
//  Object
//////////////////////////////////////////////////////////////////////////

  public final Type getType()
  {
    return TYPE;
  }


//////////////////////////////////////////////////////////////////////////
// BBoxChannel
//////////////////////////////////////////////////////////////////////////

  public final String getChannelName()
  {
    return "ssession";
  }

  /**
   * Returns false for an unknown id so the caller can treat the request as unhandled; every
   * handled id writes its own response to webWriter.
   */
  public final boolean service(String id, Object req, BoxWriter webWriter, final Context cx)
    throws Exception
  {
    // create a new BServerSession
    if (id == "make")
    {
      makeServerSession(webWriter, cx);
    }

    // delete a BServerSession
    else if (id == "del")
    {
      deleteServerSession((JSONObject)req, webWriter, cx);
    }

    // poll changes on a BServerSession
    else if (id == "pollchgs")
    {
      pollChanges((JSONObject)req, webWriter, cx);
    }

    // make a new BServerSessionHandler
    else if (id == "makessc")
    {
      makeServerSessionHandler((JSONObject)req, webWriter, cx);
    }

    // remove a BServerSessionHandler
    else if (id == "removessc")
    {
      removeServerSessionHandler((JSONObject)req, webWriter, cx);
    }

    // call a BServerSessionHandler
    else if (id == "callssc")
    {
      serverSessionHandlerCall((JSONObject)req, webWriter, cx);
    }

    else return false;
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////////
  private final void makeServerSession(BoxWriter webWriter, Context cx)
    throws Exception
  {
    BServerSession serverSession = new BServerSession();
    Property p;
    BBoxService service = getBoxService();

    // set the userName on the session
    String userName = cx.getUser().getName();
    serverSession.setUserName(userName);

    // lock the service monitor to verify session limit & add the component
    synchronized (monitor)
    {
      // check to see if the session limit is exceeded
      int sessionLimit = service.getSessionLimit();
      // A limit below zero means unlimited; a limit of 0 rejects every new session. With limit 5
      // and 5 sessions already present, this throws.
      if (sessionLimit > -1){
        int sessionCount = service.getSessionCount();
        if (sessionCount >= sessionLimit ) {
          throw new SessionLimitException(cx, sessionLimit);
        }
      }

      // create a uniquely named property & add to component
      p = add(makeName(), serverSession, Flags.READONLY | Flags.TRANSIENT);
    }

    // store the ssession name in the context (avoids client usage)
    if (cx instanceof BBoxService.BoxContext)
      ((BBoxService.BoxContext)cx).put(serverSessionIdKey, p.getName());

    // notify listeners - see {@link BBoxService#notifyListeners}
    if (service.hasListeners())
      service.notifyListeners(cx, BBoxRecordType.status, "Created Server Session: " + p.getName());

    // return the name of the ServerSession property
    webWriter.value(p.getName());
  }

  private final void deleteServerSession(JSONObject req, BoxWriter webWriter, Context cx)
    throws Exception
  {
     // Throws unless the session exists and belongs to the requesting user, so only the owner can
     // delete it.
     BServerSession serverSession = getServerSession(req, cx);

     // notify listeners - see {@link BBoxService#notifyListeners}
     BBoxService service = getBoxService();
     // Listeners are notified before the session is removed from this component.
     if (service.hasListeners())
       service.notifyListeners(cx, BBoxRecordType.status, "Removed Server Session: " + serverSession.getName());

     remove(serverSession);

     // The write of null tells the client the delete completed.
     webWriter.value(null);
  }

  private final void pollChanges(JSONObject req, BoxWriter webWriter, Context cx)
    throws Exception
  {
     BServerSession serverSession = getServerSession(req,cx);
     serverSession.pollChanges(webWriter, cx);
  }

  private final void makeServerSessionHandler(JSONObject req, BoxWriter webWriter, Context cx)
    throws Exception
  {
     BServerSession serverSession = getServerSession(req, cx);

     serverSession.makeServerSessionHandler(req, webWriter, cx);
  }

  private final void removeServerSessionHandler(JSONObject req, BoxWriter webWriter, Context cx)
    throws Exception
  {
     BServerSession serverSession = getServerSession(req,cx);

     serverSession.removeServerSessionHandler(req, cx);

     webWriter.value(null);
  }

  private final void serverSessionHandlerCall(JSONObject req, BoxWriter webWriter, Context cx)
    throws Exception
  {
     BServerSession serverSession = getServerSession(req,cx);

     serverSession.service(req, webWriter, cx);
  }

  /**
   * Resolves the session named in the request, or in the context when the request has no "id", and
   * rejects sessions owned by another user. If the request has no "id" and the context is not a
   * Box context, getString throws JSONException.
   */
  private final BServerSession getServerSession(JSONObject req, Context cx)
    throws Exception
  {
    String ssName = null;

    // allow server session id to be provided by the context
    // this avoids forcing server-session usage on clients
    if (!req.has("id") && cx instanceof BBoxService.BoxContext)
    {
      ssName = (String)((BBoxService.BoxContext)cx).get(serverSessionIdKey);
    }
    else
    {
      ssName = req.getString("id");
    }
    if (ssName == null) throw new Exception("Could not find Server Session Id");

    BServerSession serverSession = (BServerSession)get(ssName);

    if (serverSession == null)
      throw new Exception("Could not find Server Session: " + ssName);

    // Ownership rule: the session's stored userName must equal the current user's name.
    if (!serverSession.getUserName().equals(cx.getUser().getName()))
      throw new Exception("Security Exception: cannot access Server Session: " + ssName);

    return serverSession;
  }

  /**
   * Returns a child slot name not yet in use, of the form "serverSession" plus a number.
   */
  private final String makeName()
  {
    // start from the low byte of the current time
    int i = (byte)System.currentTimeMillis();
    // The byte cast yields -128..127, so the start value ends up in 0..128; a low byte of 0xF0
    // gives -16, which becomes 16.
    if (i < 0) i = -i;

    String name = null;

    // search for a slot name that is unique
    while(true)
    {
      name = "serverSession" + i;

      // verify that no slot exists with this name
      if (get(name) == null) break;

      // Probes upward until a free name is found, so collisions never fail; they only lengthen the
      // search.
      i++;
    }

    return name;
  }


  /**
   * An exception thrown when Box Session Limits are exceeded
   */
  final static class SessionLimitException extends BBoxService.BoxCommsFailed
  {
    private SessionLimitException(Context cx, int sessionLimit)
    {
      // The message comes from the module lexicon key "service.exceededSessionLimit", with the
      // limit passed as its argument.
      super(Lexicon.make(BServerSessionChannel.TYPE.getModule(), cx).getText("service.exceededSessionLimit", new Object[] { String.valueOf(sessionLimit) }));
    }

    /**
     * Error type name reported to the client for this failure.
     */
    final String getBsonErrorType() { return "BoxSessionLimitError"; }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BServerSessionChannel.class);
}
