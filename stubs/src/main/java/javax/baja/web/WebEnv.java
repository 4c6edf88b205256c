/* Stand-in for the host framework: the web profile a request is served under. */
package javax.baja.web;

import javax.baja.naming.BOrd;

public class WebEnv
{
  /** The user's home page, or the station's root when the user has none. */
  public BOrd getHomePage(WebOp op)
  {
    BOrd home = op.getUser().getHomePage();
    return home.isNull() ? BOrd.make("station:|slot:/") : home;
  }
}
