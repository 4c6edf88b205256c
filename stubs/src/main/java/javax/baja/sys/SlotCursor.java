/* Stand-in for the host framework: a walk over the slots of a complex. */
package javax.baja.sys;

public final class SlotCursor
{
  SlotCursor(BComplex c, Slot[] slots)
  {
    this.c = c;
    this.slots = slots;
  }

  public boolean next() { return ++i < slots.length; }
  public Property property() { return (Property)slots[i]; }
  public BValue get() { return c.get(property()); }

  private final BComplex c;
  private final Slot[] slots;
  private int i = -1;
}
