/* Stand-in for the host framework: a servlet service; the web service routes
   POST /<servletName> to it. */
package javax.baja.web;

import javax.baja.sys.BAbstractService;
import javax.servlet.http.HttpServletResponse;

public abstract class BWebServlet
  extends BAbstractService
{
  public void doPost(WebOp op) throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }
}
