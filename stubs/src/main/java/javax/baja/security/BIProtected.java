/* Stand-in for the host framework: an object whose access depends on the user's permissions. */
package javax.baja.security;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIProtected
  extends BInterface
{
  BPermissions getPermissions(Context cx);
}
