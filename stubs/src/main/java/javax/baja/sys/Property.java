/* Stand-in for the host framework: a slot that holds a value. */
package javax.baja.sys;

public interface Property
  extends Slot
{
  BValue getDefaultValue();
}
