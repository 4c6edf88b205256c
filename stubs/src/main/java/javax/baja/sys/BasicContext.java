/* Stand-in for the host framework: a context over a base context, adding facets or a user. */
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext
  implements Context
{
  public BasicContext(Context base) { this(base, null); }

  public BasicContext(Context base, BFacets facets)
  {
    this.base = base;
    this.facets = facets;
  }

  /** A context for a user, in a language ("en" when null). */
  public BasicContext(BUser user, String language)
  {
    this.user = user;
    this.language = language;
  }

  public Context getBase() { return base; }

  public BUser getUser()
  {
    if (user != null) return user;
    return base != null ? base.getUser() : null;
  }

  public String getLanguage()
  {
    if (language != null) return language;
    return base != null ? base.getLanguage() : "en";
  }

  public BFacets getFacets()
  {
    BFacets b = base != null ? base.getFacets() : BFacets.NULL;
    return facets == null ? b : BFacets.make(b, facets);
  }

  public BObject getFacet(String name) { return getFacets().get(name); }

  private Context base;
  private BFacets facets;
  private BUser user;
  private String language;
}
