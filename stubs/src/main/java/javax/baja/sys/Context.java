/* Stand-in for the host framework: who asks, in which language, with which facets. */
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context getBase();
  BUser getUser();
  String getLanguage();
  BFacets getFacets();
  BObject getFacet(String name);
}
