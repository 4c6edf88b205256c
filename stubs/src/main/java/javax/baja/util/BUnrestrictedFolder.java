/* Stand-in for the host framework: a folder that takes any child. */
package javax.baja.util;

import javax.baja.sys.BComponent;

public class BUnrestrictedFolder
  extends BComponent
{
}
