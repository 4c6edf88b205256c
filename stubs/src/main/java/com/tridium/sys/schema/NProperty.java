/* Stand-in for the host framework: a property; value is a frozen slot's default, a dynamic slot's value. */
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public final class NProperty
  extends NSlot
  implements Property
{
  public NProperty(String name, int flags, BValue value, BFacets facets)
  {
    super(name, flags, facets);
    this.value = value;
  }

  /** Complex defaults are copied, so the caller cannot change the type's default. */
  public BValue getDefaultValue() { return value instanceof BSimple ? value : value.newCopy(); }

  public BValue value;
}
