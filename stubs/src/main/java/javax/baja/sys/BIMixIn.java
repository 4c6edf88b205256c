/* Stand-in for the host framework: a value that names itself in its parent. */
package javax.baja.sys;

public interface BIMixIn
  extends BInterface
{
  String getDisplayNameInParent(Context cx);
}
