/* Stand-in for the host framework: no type has the spec asked for; the message is the spec. */
package javax.baja.sys;

public class TypeNotFoundException
  extends TypeException
{
  public TypeNotFoundException(String spec) { super(spec); }
}
