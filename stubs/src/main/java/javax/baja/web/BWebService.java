/* Stand-in for the host framework: the web service. Started, it serves HTTP on 127.0.0.1 (port from
   the system property web.port, default 8080; 0 takes a free port) with Jetty, and routes
   POST /<name> to the servlet of its station whose servletName property is that name, after
   checking that the servlet gives the user operator read. Signing in is not rebuilt: every request
   is made as one user, "admin", with every permission. */
package javax.baja.web;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class BWebService
  extends BAbstractService
{
  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  /** True when the client accepts gzip. */
  public boolean isGzippable(HttpServletRequest req, String mimeType)
  {
    String accept = req.getHeader("Accept-Encoding");
    return accept != null && accept.toLowerCase().contains("gzip");
  }

  /** The port served on, once started. */
  public int getPort() { return ((ServerConnector)server.getConnectors()[0]).getLocalPort(); }

  public void serviceStarted() throws Exception
  {
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(Integer.getInteger("web.port", 8080));
    server.addConnector(connector);
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(new Adapter()), "/*");
    server.setHandler(handler);
    server.start();
    log.message("Serving http://127.0.0.1:" + getPort() + "/");
  }

  public void serviceStopped() throws Exception { if (server != null) server.stop(); }

  private BWebServlet find(BComponent c, String name)
  {
    if (c instanceof BWebServlet)
    {
      BValue n = c.get("servletName");
      if (n != null && n.toString(null).equals(name)) return (BWebServlet)c;
    }
    for (BComponent kid : c.getChildren(BComponent.class))
    {
      BWebServlet s = find(kid, name);
      if (s != null) return s;
    }
    return null;
  }

  private final class Adapter extends HttpServlet
  {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
      if (!req.getMethod().equals("POST"))
      {
        res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
      }
      BComplex root = BWebService.this;
      while (root.getParent() != null) root = root.getParent();
      BWebServlet servlet = root instanceof BComponent
        ? find((BComponent)root, req.getRequestURI().substring(1)) : null;
      if (servlet == null)
      {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      WebOp op = new WebOp(req, res, BWebService.this, user);
      if (!servlet.getPermissions(op).hasOperatorRead())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      try
      {
        servlet.doPost(op);
        op.finish();
      }
      catch (Exception e)
      {
        log.error("POST " + req.getRequestURI(), e);
        if (!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
      }
    }
  }

  private Server server;
  private static final BUser user = new BUser("admin", BPermissions.all, BOrd.NULL, BOrd.NULL);
  private static final Log log = Log.getLog("web");
}
