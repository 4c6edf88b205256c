/* Stand-in for the host framework: the user lacks a permission. */
package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

public class PermissionException
  extends BajaRuntimeException
{
  public PermissionException(String msg) { super(msg); }
}
