/* Stand-in for the host framework: a node of the navigation tree. */
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BINavNode
  extends BInterface
{
  String getNavName();
  String getNavDisplayName(Context cx);
  String getNavDescription(Context cx);
  BOrd getNavOrd();
  BIcon getNavIcon();
  boolean hasNavChildren();
  BINavNode[] getNavChildren();
}
