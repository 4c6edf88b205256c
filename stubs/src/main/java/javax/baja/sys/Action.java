/* Stand-in for the host framework: a slot that can be invoked. */
package javax.baja.sys;

public interface Action
  extends Slot
{
  Type getParameterType();
  BValue getParameterDefault();
  Type getReturnType();
}
