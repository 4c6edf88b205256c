/* Stand-in for the host framework: a slot that fires events. */
package javax.baja.sys;

public interface Topic
  extends Slot
{
  Type getEventType();
}
