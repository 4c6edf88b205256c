/* Stand-in for the host framework: types, the registry and the licence manager. */
package javax.baja.sys;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.EnumType;

import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

public final class Sys
{
  /**
   * The type of a class: its simple name less a leading 'B', in the module whose type list names
   * the class (else baja).
   */
  public static Type loadType(Class cls)
  {
    Type t = types.get(cls);
    if (t != null) return t;
    String name = cls.getSimpleName();
    if (name.startsWith("B")) name = name.substring(1);
    String module = getRegistry().moduleOf(cls.getName());
    if (BComplex.class.isAssignableFrom(cls)) t = new ComplexType(cls, module, name);
    else if (BFrozenEnum.class.isAssignableFrom(cls)) t = new EnumType(cls, module, name);
    else t = new Type(cls, module, name);
    Type old = types.putIfAbsent(cls, t);
    if (old != null) return old;
    getRegistry().loaded(t);
    return t;
  }

  public static Type getType(String spec) { return (Type)getRegistry().getType(spec); }

  public static Registry getRegistry()
  {
    Registry r = registry;
    if (r == null)
    {
      synchronized (Sys.class)
      {
        if (registry == null) registry = new Registry();
        r = registry;
      }
    }
    return r;
  }

  public static LicenseManager getLicenseManager() { return licenseManager; }

  public static BModule getBajaModule() { return BModule.make("baja"); }

  private Sys() {}

  private static final ConcurrentHashMap<Class, Type> types = new ConcurrentHashMap<>();
  private static volatile Registry registry;
  private static final LicenseManager licenseManager = new LicenseManager();
}
