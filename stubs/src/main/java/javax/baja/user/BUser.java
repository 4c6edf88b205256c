/* Stand-in for the host framework: a user with one permissions mask for every protected object,
   a home page and a nav file. */
package javax.baja.user;

import javax.baja.naming.BOrd;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public final class BUser
  extends BObject
{
  public BUser(String name, BPermissions permissions, BOrd homePage, BOrd navFile)
  {
    this.name = name;
    this.permissions = permissions;
    this.homePage = homePage;
    this.navFile = navFile;
  }

  public String getName() { return name; }
  public String getUsername() { return name; }
  public BOrd getHomePage() { return homePage; }
  public BOrd getNavFile() { return navFile; }
  public BPermissions getPermissions() { return permissions; }

  public BPermissions getPermissionsFor(BIProtected target)
  {
    return target.getPermissions(new BasicContext(this, null));
  }

  public void check(BIProtected target, BPermissions p)
  {
    if (!getPermissionsFor(target).includes(p))
      throw new PermissionException(name + " lacks permissions " + p.encodeToString());
  }

  /**
   * The action is ignored here, so operator invoke is always required; the framework itself asks
   * for operator or admin invoke depending on the action's flags.
   */
  public void checkInvoke(BComponent target, Action action) { check(target, BPermissions.operatorInvoke); }

  public String toString(Context cx) { return name; }

  private final String name;
  private final BPermissions permissions;
  private final BOrd homePage, navFile;
}
