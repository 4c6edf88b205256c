/* Stand-in for the host framework: what an ORD resolved to, for the context that resolved it. */
package javax.baja.naming;

import javax.baja.security.BIProtected;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public final class OrdTarget
{
  OrdTarget(BObject target, Context cx)
  {
    this.target = target;
    this.cx = cx;
  }

  public BObject get() { return target; }
  public BComponent getComponent() { return target instanceof BComponent ? (BComponent)target : null; }

  /** True without a user; else the user needs operator read on a protected target. */
  public boolean canRead()
  {
    if (cx == null || cx.getUser() == null || !(target instanceof BIProtected)) return true;
    return cx.getUser().getPermissionsFor((BIProtected)target).hasOperatorRead();
  }

  private final BObject target;
  private final Context cx;
}
