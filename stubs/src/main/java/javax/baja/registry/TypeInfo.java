/* Stand-in for the host framework: what the registry knows of a type. */
package javax.baja.registry;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public interface TypeInfo
{
  boolean is(TypeInfo t);
  boolean isInterface();
  boolean isAbstract();
  boolean isTransient();
  TypeInfo getSuperType();
  TypeInfo[] getInterfaces();
  BObject getInstance();
  BIcon getIcon(Context cx);
  Type getTypeSpec();
}
