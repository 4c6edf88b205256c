/* Stand-in for the host framework: one web request and its response, as the context of the user
   who made it. The response is gzipped when its content-encoding header says gzip. */
package javax.baja.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WebOp
  implements Context
{
  public WebOp(HttpServletRequest req, HttpServletResponse res, BWebService service, BUser user)
  {
    this.req = req;
    this.res = new Response(res);
    this.service = service;
    this.user = user;
  }

  public HttpServletRequest getRequest() { return req; }
  public HttpServletResponse getResponse() { return res; }
  public BWebService getService() { return service; }
  public WebEnv getWebEnv() { return new WebEnv(); }
  public void setContentType(String type) { res.setContentType(type); }

  public Context getBase() { return null; }
  public BUser getUser() { return user; }
  public String getLanguage()
  {
    return req.getHeader("Accept-Language") == null ? "en" : req.getLocale().getLanguage();
  }
  public BFacets getFacets() { return BFacets.NULL; }
  public BObject getFacet(String name) { return null; }

  /** Ends the response body (and the gzip stream). */
  public void finish() throws IOException { if (res.writer != null) res.writer.close(); }

  private static final class Response extends HttpServletResponseWrapper
  {
    Response(HttpServletResponse res) { super(res); }

    public PrintWriter getWriter() throws IOException
    {
      if (writer == null)
      {
        OutputStream out = getOutputStream();
        if ("gzip".equalsIgnoreCase(getHeader("content-encoding"))) out = new GZIPOutputStream(out);
        writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      }
      return writer;
    }

    PrintWriter writer;
  }

  private final HttpServletRequest req;
  private final Response res;
  private final BWebService service;
  private final BUser user;
}
