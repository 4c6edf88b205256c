/* Stand-in for the host framework: a module, known by its name. */
package javax.baja.sys;

import java.util.concurrent.ConcurrentHashMap;

public final class BModule
  extends BObject
{
  public static BModule make(String name) { return modules.computeIfAbsent(name, BModule::new); }
  private BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }
  public String toString(Context cx) { return name; }

  private static final ConcurrentHashMap<String, BModule> modules = new ConcurrentHashMap<>();
  private final String name;
}
