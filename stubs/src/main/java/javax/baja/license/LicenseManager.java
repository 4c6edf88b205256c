/* Stand-in for the host framework's licence manager. There is no licence here: it refuses every
   feature, always. */
package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

public final class LicenseManager
{
  public Feature getFeature(String vendor, String feature)
  {
    throw new BajaRuntimeException("Feature not licensed: " + vendor + ':' + feature);
  }
}
