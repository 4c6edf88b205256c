/* Stand-in for the host framework: a service. When it starts it runs the host's licence check:
   a refused licence leaves it fatal-faulted with the refusal as fault cause, and serviceStarted()
   does not run. */
package javax.baja.sys;

import javax.baja.license.Feature;
import javax.baja.log.Log;

public abstract class BAbstractService
  extends BComponent
  implements BIService
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public final boolean getEnabled() { return getBoolean(enabled); }
  public final void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public final String getFaultCause() { return getString(faultCause); }

  /** The licensed feature the service needs; null for none. */
  public Feature getLicenseFeature() { return null; }

  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  public final boolean isFatalFault() { return fatalFault; }
  public final boolean isOperational() { return getEnabled() && !fatalFault; }

  public void started() throws Exception
  {
    try
    {
      getLicenseFeature();
    }
    catch (RuntimeException e)
    {
      fatalFault = true;
      setString(faultCause, String.valueOf(e.getMessage()), null);
      log.error(getType() + " fatal fault: " + e.getMessage());
      return;
    }
    serviceStarted();
  }

  public void stopped() throws Exception { serviceStopped(); }

  private volatile boolean fatalFault;
  private static final Log log = Log.getLog("sys.service");
}
