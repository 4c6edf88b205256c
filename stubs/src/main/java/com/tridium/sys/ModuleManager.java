/* Stand-in for the host framework: the modules named by the type lists (and baja). */
package com.tridium.sys;

import javax.baja.sys.BModule;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;

public final class ModuleManager
{
  /** The module of a name, or of a type spec "module:Type". */
  public Module loadModule(String name)
  {
    String module = name.indexOf(':') < 0 ? name : name.substring(0, name.indexOf(':'));
    if (!module.equals("baja") && !Sys.getRegistry().hasModule(module))
      throw new ModuleException("Module not found: " + module);
    return new Module(BModule.make(module));
  }

  public static final class Module
  {
    Module(BModule m) { this.m = m; }
    public BModule bmodule() { return m; }
    private final BModule m;
  }
}
