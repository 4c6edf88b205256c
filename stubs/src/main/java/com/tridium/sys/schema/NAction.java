/* Stand-in for the host framework: a frozen action, run by its component's "do<Name>" method. */
package com.tridium.sys.schema;

import java.lang.reflect.Method;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class NAction
  extends NSlot
  implements Action
{
  public NAction(int flags, BValue parameterDefault, BFacets facets)
  {
    super(null, flags, facets);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }

  public Type getParameterType()
  {
    if (parameterDefault != null) return parameterDefault.getType();
    Method m = method();
    if (m == null || m.getParameterCount() == 0 || !BValue.class.isAssignableFrom(m.getParameterTypes()[0]))
      return null;
    return Sys.loadType(m.getParameterTypes()[0]);
  }

  public Type getReturnType()
  {
    Method m = method();
    return m != null && BValue.class.isAssignableFrom(m.getReturnType()) ? Sys.loadType(m.getReturnType()) : null;
  }

  /** The name of the method that runs this action. */
  public String getMethodName() { return "do" + Character.toUpperCase(getName().charAt(0)) + getName().substring(1); }

  private Method method()
  {
    for (Method m : getDeclaringType().getTypeClass().getMethods())
      if (m.getName().equals(getMethodName())) return m;
    return null;
  }

  private final BValue parameterDefault;
}
