/* Stand-in for the host framework: a link from a source component's slot to a target slot. */
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public BLink() {}

  public BLink(BOrd source, String sourceSlot, String targetSlot, boolean enable)
  {
    set(sourceOrd, source);
    setString(sourceSlotName, sourceSlot, null);
    setString(targetSlotName, targetSlot, null);
    setBoolean(enabled, enable, null);
  }

  public static final Type TYPE = Sys.loadType(BLink.class);
}
