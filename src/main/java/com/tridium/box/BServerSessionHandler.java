package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServerSessionHandler is the base component for handlers kept under a
 * BServerSession. It records the time it was started in its created property.
 */
public abstract class BServerSessionHandler extends BComponent
{

///////////////////////////////////////////////////////////////////////
// Property: created
///////////////////////////////////////////////////////////////////////

  public BAbsTime getCreated() { return (BAbsTime)get(created); }
  public void setCreated(BAbsTime v) { set(created, v, null); }
  /**
   * Holds the time the handler last started; it is BAbsTime.NULL until fwStarted runs.
   */
  public static final Property created = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BAbsTime.NULL, null);


//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

/**
 * Check if service request is for this serverSessionHandler and if so,
 * service the request. Return false if not handled by this object.
 * Default is to not handle request.
 *
 * @param  id   The id of the request to service
 * @param  req  Request from client channel
 * @param  web  BoxWriter to write response to client channel
 * @param  cx   Context under which request is being serviced
 */
  public boolean service(String id, Object req, BoxWriter web, Context cx)
    throws Exception
  {
    // Subclasses override this to return true once they have written a response for an id they
    // handle.
    return false;
  }

/**
 * init is implemented by subclasses to initialize the handler.
 *
 * @param  req   Request from client channel
 * @param  cx    Context under which request is being serviced
 */
  public abstract Object init(Object req, Context cx)
    throws Exception;

/**
 * Detach any events held by this serverSessionHandler.
 * Default writes null: the handler holds no events.
 *
 * @param  webWriter   BoxWriter to write response to client channel
 * @param  cx          Context under which request is being serviced
 */
  public void detachEvents(BoxWriter webWriter, Context cx) throws Exception
  {
    webWriter.value(null);
  }

  private final void fwStarted()
  {
    // The trace check avoids building the path string when tracing is off.
    if (log.isTraceOn()) log.trace("Server Session Handler Started: " + this.toPathString());
    // The created time is set on every start, not only the first one.
    setCreated(BAbsTime.now());
  }

  private final void fwStopped()
  {
    if (log.isTraceOn()) log.trace("Server Session Handler Stopped: " + this.toPathString());
  }

/**
 * delete is convenience method for "getParent().remove(this)".
 */
  public final void delete()
  {
    ((BComponent)getParent()).remove(this);
  }

  /**
   * Only the started and stopped codes are intercepted; every code, those two included, is still
   * passed to super.fw.
   */
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // 11 = started, 12 = stopped
    switch(x)
    {
      case 11:
        fwStarted();
        break;

      case 12:
        fwStopped();
        break;

      default:
    }
    return super.fw(x,a,b,c,d);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final Log log = Log.getLog("box.serverSessionHandler");
  public static final Type TYPE = Sys.loadType(BServerSessionHandler.class);
}
