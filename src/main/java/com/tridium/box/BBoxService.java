package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * BBoxService is the component that models the Baja Object eXchange service.
 */
public final class BBoxService
    extends BAbstractService
{
  public final static Log log = Log.getLog("box");

  private Array listeners = new Array(IBoxListener.class);
  private volatile boolean hasListeners;
  private volatile int sessionLimit = -1;
  private volatile int sessionCount;
  private static final Object sessionMonitor = new Object();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "servlet"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>servlet</code> property.
   * @see com.tridium.box.BBoxService#getServlet
   * @see com.tridium.box.BBoxService#setServlet
   */
  public static final Property servlet = newProperty(Flags.HIDDEN, new BBoxServlet(), null);
  
  /**
   * Get the <code>servlet</code> property.
   * @see com.tridium.box.BBoxService#servlet
   */
  public final BBoxServlet getServlet() { return (BBoxServlet)get(servlet); }
  
  /**
   * Set the <code>servlet</code> property.
   * @see com.tridium.box.BBoxService#servlet
   */
  public final void setServlet(BBoxServlet v) { set(servlet, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "sys"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sys</code> property.
   * @see com.tridium.box.BBoxService#getSys
   * @see com.tridium.box.BBoxService#setSys
   */
  public static final Property sys = newProperty(0, new BSysChannel(), null);
  
  /**
   * Get the <code>sys</code> property.
   * @see com.tridium.box.BBoxService#sys
   */
  public final BSysChannel getSys() { return (BSysChannel)get(sys); }
  
  /**
   * Set the <code>sys</code> property.
   * @see com.tridium.box.BBoxService#sys
   */
  public final void setSys(BSysChannel v) { set(sys, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "reg"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>reg</code> property.
   * @see com.tridium.box.BBoxService#getReg
   * @see com.tridium.box.BBoxService#setReg
   */
  public static final Property reg = newProperty(0, new BRegistryChannel(), null);
  
  /**
   * Get the <code>reg</code> property.
   * @see com.tridium.box.BBoxService#reg
   */
  public final BRegistryChannel getReg() { return (BRegistryChannel)get(reg); }
  
  /**
   * Set the <code>reg</code> property.
   * @see com.tridium.box.BBoxService#reg
   */
  public final void setReg(BRegistryChannel v) { set(reg, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "ssession"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ssession</code> property.
   * @see com.tridium.box.BBoxService#getSsession
   * @see com.tridium.box.BBoxService#setSsession
   */
  public static final Property ssession = newProperty(0, new BServerSessionChannel(), null);
  
  /**
   * Get the <code>ssession</code> property.
   * @see com.tridium.box.BBoxService#ssession
   */
  public final BServerSessionChannel getSsession() { return (BServerSessionChannel)get(ssession); }
  
  /**
   * Set the <code>ssession</code> property.
   * @see com.tridium.box.BBoxService#ssession
   */
  public final void setSsession(BServerSessionChannel v) { set(ssession, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "ord"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ord</code> property.
   * @see com.tridium.box.BBoxService#getOrd
   * @see com.tridium.box.BBoxService#setOrd
   */
  public static final Property ord = newProperty(0, new BOrdChannel(), null);
  
  /**
   * Get the <code>ord</code> property.
   * @see com.tridium.box.BBoxService#ord
   */
  public final BOrdChannel getOrd() { return (BOrdChannel)get(ord); }
  
  /**
   * Set the <code>ord</code> property.
   * @see com.tridium.box.BBoxService#ord
   */
  public final void setOrd(BOrdChannel v) { set(ord, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "serverCacheConfig"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>serverCacheConfig</code> property.
   * Specify the cache partitioning behavior for server
   * components working with the Box service.
   * @see com.tridium.box.BBoxService#getServerCacheConfig
   * @see com.tridium.box.BBoxService#setServerCacheConfig
   */
  public static final Property serverCacheConfig = newProperty(0, BServerCacheConfig.medium, null);
  
  /**
   * Get the <code>serverCacheConfig</code> property.
   * Specify the cache partitioning behavior for server
   * components working with the Box service.
   * @see com.tridium.box.BBoxService#serverCacheConfig
   */
  public final BServerCacheConfig getServerCacheConfig() { return (BServerCacheConfig)get(serverCacheConfig); }
  
  /**
   * Set the <code>serverCacheConfig</code> property.
   * Specify the cache partitioning behavior for server
   * components working with the Box service.
   * @see com.tridium.box.BBoxService#serverCacheConfig
   */
  public final void setServerCacheConfig(BServerCacheConfig v) { set(serverCacheConfig, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "enableWebStorage"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>enableWebStorage</code> property.
   * Enable/disable support for user web storage files.
   * @see com.tridium.box.BBoxService#getEnableWebStorage
   * @see com.tridium.box.BBoxService#setEnableWebStorage
   */
  public static final Property enableWebStorage = newProperty(0, true, null);
  
  /**
   * Get the <code>enableWebStorage</code> property.
   * Enable/disable support for user web storage files.
   * @see com.tridium.box.BBoxService#enableWebStorage
   */
  public final boolean getEnableWebStorage() { return getBoolean(enableWebStorage); }
  
  /**
   * Set the <code>enableWebStorage</code> property.
   * Enable/disable support for user web storage files.
   * @see com.tridium.box.BBoxService#enableWebStorage
   */
  public final void setEnableWebStorage(boolean v) { setBoolean(enableWebStorage, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "logClientErrors"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>logClientErrors</code> property.
   * Log client side errors.
   * @see com.tridium.box.BBoxService#getLogClientErrors
   * @see com.tridium.box.BBoxService#setLogClientErrors
   */
  public static final Property logClientErrors = newProperty(0, false, null);
  
  /**
   * Get the <code>logClientErrors</code> property.
   * Log client side errors.
   * @see com.tridium.box.BBoxService#logClientErrors
   */
  public final boolean getLogClientErrors() { return getBoolean(logClientErrors); }
  
  /**
   * Set the <code>logClientErrors</code> property.
   * Log client side errors.
   * @see com.tridium.box.BBoxService#logClientErrors
   */
  public final void setLogClientErrors(boolean v) { setBoolean(logClientErrors, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxService.class);

  public final Type[] getServiceTypes()
  {
    return new Type[] { getType() };
  }

  @Override
  public final void serviceStarted()
    throws Exception
  {
    // The flag value is ORed in, so flags already set on the enabled slot are kept.
    setFlags(enabled, getFlags(enabled) | Flags.HIDDEN);

    // ignore slots that already exist
    TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BBoxChannel.TYPE.getTypeInfo());
    
    // One instance of each concrete channel type is added under its channel name. Names already
    // present as slots are skipped, so on restart existing channels and their configuration are
    // kept. If two types share a name, only the first is added.
    for (int i=0; i<types.length; ++i)
    {
      BBoxChannel obj = (BBoxChannel)types[i].getInstance();
      String name = obj.getChannelName();
      if (get(name)==null)
        add(name, obj);
    }
  }

  public final BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("rectangle.png");

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final void changed(Property prop, Context cx)
  {
    // if serverCacheConfig changed and we're running then clear registry builder
    if (prop==serverCacheConfig && isRunning())
      getReg().clearBuilder(getServerCacheConfig());
  }

  /**
   * Handle the JSON request/response.
   *
   * @param req The JSON request.
   * @param res The JSON response.
   * @param cx The context.
   * @exception java.lang.Exception If an error occurs handling the
   * request.
   */
  public final void handleRequest(Reader req, Writer res, Context cx)
    throws Exception
  {
    try
    {
      // Wrapping gives channels a per-request store through BoxContext.put/get, without altering
      // the caller's context.
      cx = new BoxContext(cx);

      String      key, chanName;
      BoxWriter   joMsgRes;
      JSONTokener jtReq = new JSONTokener(req);
      JSONObject  joReq = new JSONObject(jtReq),
                  joMsg;
      
      // A missing "p" makes getString throw. That lands in the outer catch: it is logged, sent to
      // listeners and rethrown.
      if (!joReq.getString("p").equals("box"))
        throw new Exception("Unsuppored JSON Protocol: "+joReq.getString("p"));

      // map response writer
      boolean traceOn = log.isTraceOn();
      Writer origRes = res;
      StringWriter sw = null;
      // When tracing or listeners are active, the response is buffered in sw so it can be logged
      // and passed on. It is copied to origRes only at the end. Otherwise it streams straight to
      // res.
      if (traceOn || hasListeners)
      {
        if (traceOn)
          log.trace(makeLogMsg("BOX Request - " + joReq.toString(2), cx));
        if (hasListeners)
          notifyListeners(cx, BBoxRecordType.request, joReq.toString());
        sw = new StringWriter();
        res = sw;
      }

      BoxWriter boxRes = new BoxWriter(res);

      // build response
      boxRes.object()
        .key("v").value(1L)
        .key("p").value("box");

      // The response shape is {"v":1,"p":"box","m":[...]}, with one entry in "m" per message whose
      // "t" is "rt".
      boxRes.key("m").array();

      JSONArray  jsaMsg = joReq.getJSONArray("m");
      // Messages with any other "t" are skipped silently and get no entry in "m". A missing "t"
      // throws and aborts the whole request.
      for(int i=0; i<jsaMsg.length(); ++i)
      {
        joMsg = jsaMsg.getJSONObject(i);

        if (joMsg.getString("t").equals("rt"))
        {
          // The name is escaped so it matches the slot names channels were added under in
          // serviceStarted.
          chanName = SlotPath.escape(joMsg.getString("c"));
          key = joMsg.getString("k").intern();

          // Each message is written to its own writer rather than straight into boxRes. A failure
          // partway through can then be replaced by an error message, and the half-written body is
          // never emitted.
          joMsgRes = makeMessageWriter(chanName, key, joMsg.getInt("r"));

          // Fault and operational checks run per message, so every message in a batch gets its own
          // error entry.
          try
          {
            // service the request
            if (isFatalFault())
              throw new BoxServiceFatalFaultException(cx);
            if (!isOperational())
              throw new BoxServiceNonOperationalException(cx);

            BBoxChannel chan = (BBoxChannel)get(chanName);
            if (chan!=null)
            {
              // The "b" key is written here, and the channel writes its value through joMsgRes.
              joMsgRes.key("b");
              if (!chan.service(key, joMsg.get("b"), joMsgRes, cx))
                throw new Exception("Unsupported Key: " + key + " for Box Channel: " + chanName);
            }
            else
              throw new Exception("Could not find Box Channel to service request: " + chanName);

            // "t" is written after the body, so a successful message reads c, k, r, b, t.
            joMsgRes.key("t").value("rp");
          }
          catch(Throwable t)
          {
            // provide a human-readable (and potentially machine-parsable) error type
            joMsgRes = makeMessageWriter(chanName, key, joMsg.getInt("r"));
            // BoxCommsFailed subclasses supply a specific "et" and add "cf":true. This lets a
            // client tell service-state failures apart from ordinary channel errors, which get
            // "BoxError".
            if (t instanceof BoxCommsFailed)
            {
              joMsgRes.key("et").value(((BoxCommsFailed)t).getBsonErrorType());
              joMsgRes.key("cf").value(true);
            }
            else
              joMsgRes.key("et").value("BoxError");

            log.error(makeLogMsg("Request", cx), t);
            if (hasListeners)
            {
              StringWriter swEx = new StringWriter();
              PrintWriter  pwEx = new PrintWriter(swEx);
              t.printStackTrace(pwEx);
              notifyListeners(cx, BBoxRecordType.error, swEx.toString());
            }

            joMsgRes.key("t").value("e");

            // The error body is the Throwable's toString: its class name, then the message if
            // there is one.
            joMsgRes.key("b").value(String.valueOf(t));
          }

          // This closes the object opened in makeMessageWriter, on both the success and the error
          // path.
          joMsgRes.endObject();

          // add it to the responses
          boxRes.value(joMsgRes);
        }
      }

      // This closes the "m" array and the top-level object opened above.
      boxRes.endArray().endObject();
      res.flush();

      // if the response was buffered for logging or listeners, write it out.
      if (sw != null)
      {
        String resStr = sw.toString();
        // The response is re-parsed only to pretty-print it. If parsing fails, the raw text is
        // logged as an error and the request still completes.
        if (traceOn)
          try { log.trace(makeLogMsg("Response - " + new JSONObject(resStr).toString(2), cx)); }
          catch(Exception e)
          {
            log.error(makeLogMsg("Response - " + resStr, cx), e);
          }

        if (hasListeners)
          notifyListeners(cx, BBoxRecordType.response, resStr);

        // In buffered mode the client receives nothing until the whole batch has been processed
        // and the listeners notified.
        origRes.write(resStr);
      }
    }
    catch(Exception e)
    {
      // This catches failures outside per-message handling, such as unparseable JSON, a wrong
      // protocol or a write error. They are rethrown, so the caller decides what the client sees.
      if (hasListeners)
      {
        StringWriter swEx = new StringWriter();
        PrintWriter  pwEx = new PrintWriter(swEx);
        e.printStackTrace(pwEx);
        notifyListeners(cx, BBoxRecordType.error, swEx.toString());
      }
      log.error(makeLogMsg("Processing Request", cx), e);

      throw e;
    }
  }

  /**
   * The returned writer has an open object holding c, k and r, and the caller must end it.
   */
  private static final BoxWriter makeMessageWriter(String chanName, String key, int reqId)
    throws JSONException
  {
    BoxWriter jw = new BoxWriter();
    jw.object();
    jw.key("c").value(chanName);
    jw.key("k").value(key);
    jw.key("r").value(reqId);

    return jw;
  }

  /**
   * Interface that a class would implement to receive Box
   * Request/Response information.
   */
  public static interface IBoxListener
  {
    /**
     * This callback is used to notify the object implementing
     * this interface that new data has become available from
     * and to the BBoxService.
     *
     * @param timeStamp The time that the data was posted.
     * @param recordType The type of this record.
     * @param user The user that triggered the record.
     * If none was associated then it will be "".
     * @param remoteHost The remote host that the request came in from.
     * If none was associated then it will be "".
     * @param remotePort The remote port that the request came in from.
     * If none was associated then it will be -1.
     * @param data The data associated with the listener be it
     * a BOX Request, Response or Error stack trace.
     */
    public void newRecord(BAbsTime timeStamp, BBoxRecordType recordType, String user, String remoteHost, int remotePort, String data);
  }
  
  /**
   * Register an IBoxListener to receive BOX notifications.
   *
   * @param obj The obj to add as a BOX listener.
   */
  public final void registerListener(IBoxListener obj)
  {
    // The flag is set before the lock is taken. A concurrent notifyListeners may therefore see
    // true while the list is still empty, which just iterates nothing.
    hasListeners = true;

    synchronized(listeners)
    {
      if (!listeners.contains(obj))
        listeners.add(obj);
    }
  }
  
  /**
   * Unregister an IBoxListener to stop receiving notifications.
   *
   * @param obj The obj to remove as a BOX listener.
   */
  public final void unregisterListener(IBoxListener obj)
  {
    synchronized(listeners)
    {
      listeners.remove(obj);
      // The flag is recomputed under the lock, so it turns false only when the last listener is
      // removed.
      hasListeners = (listeners.size()==0) ? false : true;
    }
  }
  
  /**
   * Notify all registered IBoxListener that a new record has become
   * available.
   *
   * @param cx The context with which an attempt to resolve the
   * user will be made.
   * @param recordType The type/originator of this record.
   * @param data The data that will put into the listener.
   */
  final void notifyListeners(Context cx, BBoxRecordType recordType, String data)
  {
    // The unsynchronized volatile read lets the common no-listener path skip resolving the user
    // and the remote address.
    if (hasListeners)
    {
      String userStr = cx.getUser()!=null ? cx.getUser().getName() : "";
      BAbsTime time = BAbsTime.now();

      String remoteHostStr = cx.getFacets().gets("remoteHost", "");
      int    remotePortInt = cx.getFacets().geti("remotePort", -1);

      // Listeners are called while the list lock is held, so register/unregister calls from other
      // threads wait until notification finishes. Each callback's Throwable is caught, so one
      // failing listener does not stop the rest.
      synchronized(listeners)
      {
        for(int i=0; i<listeners.size(); ++i)
          try { ((IBoxListener)listeners.get(i)).newRecord(time, recordType, userStr, remoteHostStr, remotePortInt, data); }
          catch(Throwable t) { log.error("Notifying Listeners", t); }
      }
    }
  }

  /**
   * Quick check to see whether there is any listener.  Can be used to only
   * send objects to notifyListeners if needed.
   *
   * @return boolean whether any listener has been registered.
   */
  final boolean hasListeners()
  {
    return hasListeners;
  }
  
  /**
   * Helper method to make a log message that has the
   * user and remote host in it.
   *
   * @param msg The msg text to use in this log message.
   * @param cx The context that provides the user and remoteHost.
   * @return the constructed log message.
   */
  static final String makeLogMsg(String msg, Context cx)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(msg).append(": ");
    sb.append(cx.getUser()!=null ? cx.getUser().getName() : "");
    sb.append(" @ ");
    // remotePort is read here as a string, defaulting to "". notifyListeners reads the same facet
    // as an int defaulting to -1.
    sb.append(cx.getFacets().gets("remoteHost", "")).append(" (").append(cx.getFacets().gets("remotePort", "")).append(")");

    return sb.toString();
  }

  /**
   * Get the Feature that supports Box.
   *
   * @return the Feature that supports Box.
   */
  public final Feature getLicenseFeature()
  {
    // This call also refreshes sessionLimit as a side effect. "none" maps to -1, meaning no limit.
    // A non-numeric value throws NumberFormatException and leaves the previous limit in place.
    Feature feature = Sys.getLicenseManager().getFeature("tridium", "box");

    String limit = feature.get("session.limit", "none");

    sessionLimit = limit.equals("none") ? -1 : Integer.parseInt(limit);

    return feature;
  }

  /** Increments the Box session count. */
  final void incrementSessionCount()
  {
    // The monitor is static, so it is shared by every service instance. It guards the
    // read-modify-write, which volatile alone would not make atomic. Plain reads rely on volatile.
    synchronized(sessionMonitor)
    {
      ++sessionCount;
    }
  }

  /** Decrements the Box session count. */
  final void decrementSessionCount()
  {
    synchronized(sessionMonitor)
    {
      --sessionCount;
    }
  }

  /** Return the current Box session count. */
  final int getSessionCount()
  {
    return sessionCount;
  }

  /** Return the Box session limit. */
  final int getSessionLimit()
  {
    return sessionLimit;
  }

  /**
   * Add spy formatting for Session counts.
   *
   * @param out The spy writer.
   */
  public final void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("Session Limit");
    // -1 means unlimited and is shown as "none".
    out.prop("Limit", sessionLimit==-1 ? "none" : String.valueOf(sessionLimit));
    out.prop("Active Count", sessionCount);
    out.endProps();
    super.spy(out);
  }

  /**
   * These are inner, non-static classes, so the message can include the enclosing service's fault
   * cause.
   */
  private class BoxServiceFatalFaultException extends BoxCommsFailed
  {
    @Override
    String getBsonErrorType() { return "BoxFatalFaultError"; }

    public BoxServiceFatalFaultException(Context cx)
    {
      super(Lexicon.make(BBoxService.TYPE.getModule(), cx).getText("service.fatalFault", new Object[] { BBoxService.this.getFaultCause() }));
    }
  }

  private class BoxServiceNonOperationalException extends BoxCommsFailed
  {
    @Override
    String getBsonErrorType() { return "BoxNonOperationalError"; }

    public BoxServiceNonOperationalException(Context cx)
    {
      super(Lexicon.make(BBoxService.TYPE.getModule(), cx).getText("service.notOperational"));
    }
  }

  /**
   * Subclasses name the "et" value reported to the client, and handleRequest marks them with
   * "cf":true.
   */
  static abstract class BoxCommsFailed extends Exception
  {
    abstract String getBsonErrorType();

    public BoxCommsFailed(String msg)
    {
      super(msg);
    }
  }

  /**
   * Base Context class for box.
   */
  public static final class BoxContext
    extends BasicContext
  {
    /**
     * Until the first put there is no map, and every lookup returns null.
     */
    public final Object get(Object k)
    {
      if (requestMap == null)
        return null;
      else
        return requestMap.get(k);
    }

    public final void put(Object k, Object v)
    {
      if (requestMap==null)
        requestMap = new HashMap();

      requestMap.put(k, v);
    }

    /**
     * Get the HomePage for this context.  First look to see if there is
     * a WebOp above so it can return an appropriate home page.  If there
     * isn't use the user's default.
     *
     * @return the BOrd home page.
     */
    public final BOrd getHomePage()
    {
      // The search starts from the base context and stops at the nearest WebOp. If none is found,
      // the user's own home page is used.
      Context cx = getBase();

      for(; cx!=null; cx = cx.getBase())
        if (cx instanceof WebOp)
          break;

      if (cx!=null && cx instanceof WebOp)
      {
        WebOp op = (WebOp)cx;

        return op.getWebEnv().getHomePage(op);
      }
      else
        return getUser().getHomePage();
    }

    private Map requestMap;

    public BoxContext(Context base)
    {
      super(base);
    }
  }
}
