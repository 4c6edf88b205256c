/*
 * Defines a component with an integer count property and two actions, add and reset, that the
 * handler tests invoke through BOX requests to check action answers, parameter defaults and slot
 * events.
 */
package com.tridium.box;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component with actions, as a caller defines one. */
public class BCounter extends BComponent
{
  public static final Property count = newProperty(0, BInteger.make(0), null);
  /**
   * The second argument is the action's parameter default, which getActionParameterDefault reports
   * as 1.
   */
  public static final Action add = newAction(0, BInteger.make(1), null);
  public static final Action reset = newAction(0, null);

  /**
   * Adds step to the stored count and answers the value read back from the property, so add with 8
   * on a count of 0 answers 8.
   */
  public BInteger doAdd(BInteger step)
  {
    set(count, BInteger.make(((BInteger)get(count)).getInt() + step.getInt()));
    return (BInteger)get(count);
  }

  public void doReset() { set(count, BInteger.make(0)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCounter.class);
}
