package com.tridium.box;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This component determines the path for the Baja Object eXchange (BOX) servlet.
 */
public final class BBoxServlet
    extends BWebServlet
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "servletName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>servletName</code> property.
   * Specifies the name of the Servlet to be mapped to the Service.
   * This value cannot be changed once the Servlet and Service
   * have been mounted into the Web namespace.
   * @see com.tridium.box.BBoxServlet#getServletName
   * @see com.tridium.box.BBoxServlet#setServletName
   */
  public static final Property servletName = newProperty(Flags.READONLY | Flags.HIDDEN, "box", null);
  
  /**
   * Get the <code>servletName</code> property.
   * Specifies the name of the Servlet to be mapped to the Service.
   * This value cannot be changed once the Servlet and Service
   * have been mounted into the Web namespace.
   * @see com.tridium.box.BBoxServlet#servletName
   */
  public final String getServletName() { return getString(servletName); }
  
  /**
   * Set the <code>servletName</code> property.
   * Specifies the name of the Servlet to be mapped to the Service.
   * This value cannot be changed once the Servlet and Service
   * have been mounted into the Web namespace.
   * @see com.tridium.box.BBoxServlet#servletName
   */
  public final void setServletName(String v) { setString(servletName, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxServlet.class);

  /**
   * This restriction is what keeps the cast in getService valid.
   */
  public final boolean isParentLegal(BComponent c) { return c instanceof BBoxService; }
  public final BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("web.png");

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BPermissions getPermissions(Context cx)
  {
    BPermissions perms = super.getPermissions(cx);

    // The bit is ORed onto the inherited mask, so permissions are only ever added here, never
    // removed.
    return BPermissions.make(perms.getMask() | BPermissions.OPERATOR_READ);
  }

  public final Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }
  
  public final void doPost(WebOp op)
    throws Exception
  {
    // A disabled servlet answers 410, and no request reaches the service.
    if (!getEnabled())
      op.getResponse().sendError(HttpServletResponse.SC_GONE, "BOX Servlet Disabled");
    else
    {
      // Headers are set before handleRequest asks for the writer.
      op.getResponse().setHeader("transfer-encoding", "chunked");
      op.getResponse().setHeader("Connection", "keep-alive");
      op.setContentType("application/json");

      HttpServletRequest req = op.getRequest();

      // These facet keys must match the names read back by makeLogMsg and notifyListeners. If they
      // are absent, those methods fall back to "" and -1.
      BFacets facets = BFacets.make("remoteHost", BString.make(req.getRemoteHost()),
                                    "remotePort", BInteger.make(req.getRemotePort()));

      // The WebOp becomes the base context, which is how BoxContext.getHomePage finds it.
      Context cx = new BasicContext(op, facets);

      // The gzip header is set only when the web service accepts "text/xml" for this request and
      // the system property box.disableGzipped is unset or exactly "false". Any other value turns
      // it off.
      if (op.getService().isGzippable(req, "text/xml") &&
          System.getProperty("box.disableGzipped", "false").equals("false"))
        op.getResponse().setHeader("content-encoding", "gzip"); 

      // Exceptions from handleRequest propagate out of doPost unchanged.
      getService().handleRequest(req.getReader(), op.getResponse().getWriter(), cx);
    }
  }

  private final BBoxService getService() { return (BBoxService)getParent(); }
}
