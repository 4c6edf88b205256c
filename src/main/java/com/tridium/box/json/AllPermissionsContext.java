/*
 * A context that keeps its parent's other settings but reports no user, returning null from
 * getUser for every caller.
 */
package com.tridium.box.json;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

public final class AllPermissionsContext
  extends BasicContext
{                           
  public AllPermissionsContext(Context parent)
  {
    super(parent);
  }
                           
  public BUser getUser()
  {
    return null;
  }                         
}
