/* Stand-in for the host framework: the type of a class, "module:Name"; it is its own registry entry. */
package javax.baja.sys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.baja.registry.TypeInfo;
import javax.baja.util.Lexicon;

public class Type
  implements TypeInfo
{
  public Type(Class<?> cls, String module, String name)
  {
    this.cls = cls;
    this.module = module;
    this.name = name;
  }

  public final Class getTypeClass() { return cls; }
  public final String getTypeName() { return name; }
  public final BModule getModule() { return BModule.make(module); }
  public final TypeInfo getTypeInfo() { return this; }
  public final Type getTypeSpec() { return this; }
  public final Type getResolvedType() { return this; }

  public final boolean is(TypeInfo t) { return ((Type)t).cls.isAssignableFrom(cls); }
  public final boolean isInterface() { return cls.isInterface(); }
  public final boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public final boolean isTransient() { return Sys.getRegistry().isTransient(this); }

  public final TypeInfo getSuperType()
  {
    Class<?> s = cls.getSuperclass();
    return s != null && BObject.class.isAssignableFrom(s) ? Sys.loadType(s) : null;
  }

  public final TypeInfo[] getInterfaces()
  {
    ArrayList<TypeInfo> list = new ArrayList<>();
    for (Class<?> i : cls.getInterfaces())
      if (BInterface.class.isAssignableFrom(i)) list.add(Sys.loadType(i));
    return list.toArray(new TypeInfo[0]);
  }

  /** A simple's DEFAULT, else a new instance made with the no-argument constructor. */
  public BObject getInstance()
  {
    try
    {
      if (BSimple.class.isAssignableFrom(cls)) return (BObject)cls.getField("DEFAULT").get(null);
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Cannot make an instance of " + this, e);
    }
  }

  /** The icon named under "<TypeName>.icon" in the module's lexicon, else the object icon. */
  public final BIcon getIcon(Context cx)
  {
    String icon = Lexicon.make(module, cx).get(name + ".icon");
    return icon != null ? BIcon.make(icon) : BIcon.std("object.png");
  }

  public final String toString() { return module + ':' + name; }

  private final Class<?> cls;
  private final String module;
  private final String name;
}
