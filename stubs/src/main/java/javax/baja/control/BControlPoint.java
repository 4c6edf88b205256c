/* Stand-in for the host framework: a control point, its output and the facets that format it. */
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;

public class BControlPoint
  extends BComponent
{
  public static final Property out = newProperty(0, new BStatusValue(), null);
  public static final Property facets = newProperty(0, BFacets.DEFAULT, null);

  public BFacets getFacets() { return (BFacets)get(facets); }
}
