/* Stand-in for the host framework: a type problem. */
package javax.baja.sys;

public class TypeException
  extends BajaRuntimeException
{
  public TypeException(String msg) { super(msg); }
}
