/* Stand-in for the host framework: the value of a control point with its status. */
package javax.baja.status;

import javax.baja.sys.BStruct;

public class BStatusValue
  extends BStruct
{
}
