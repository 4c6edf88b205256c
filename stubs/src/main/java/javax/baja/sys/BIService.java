/* Stand-in for the host framework: a component that serves the types it names. */
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();
}
