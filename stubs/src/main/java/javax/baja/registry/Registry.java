/* Stand-in for the host framework: the registry of every module's types.
   A module's type list is the resource META-INF/types.properties, read in line order:
   "module=<name>", then "<TypeName>=<class>" lines, "<TypeName>.agentOn=<spec>" for an agent on a
   type and "<TypeName>.transient=true" for a transient type. The baja types are listed below. */
package javax.baja.registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;

public final class Registry
{
  public Registry()
  {
    for (String cls : BAJA)
    {
      // Package, outer class and the leading letter are cut:
      // javax.baja.naming.BOrdScheme$BSlotScheme becomes SlotScheme, listed as baja:SlotScheme.
      String name = cls.substring(cls.lastIndexOf('.') + 1).replaceFirst("^.*\\$", "").substring(1);
      add("baja", name, cls);
    }
    try
    {
      Enumeration<URL> lists = Registry.class.getClassLoader().getResources("META-INF/types.properties");
      while (lists.hasMoreElements())
        try (BufferedReader in = new BufferedReader(
          new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8)))
        {
          String module = null, line;
          while ((line = in.readLine()) != null)
          {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            // Lines apply to the last module= line above them; "Foo.agentOn" drops its
            // eight-character suffix, keying the agent by module:Foo.
            if (key.equals("module")) module = value;
            else if (key.endsWith(".agentOn")) agents.put(module + ':' + key.substring(0, key.length() - 8), value);
            else if (key.endsWith(".transient"))
            {
              if (value.equals("true")) transients.add(module + ':' + key.substring(0, key.length() - 10));
            }
            else add(module, key, value);
          }
        }
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException("Cannot read the type lists", e);
    }
  }

  private void add(String module, String name, String cls)
  {
    specs.put(module + ':' + name, cls);
    modules.put(cls, module);
  }

  public TypeInfo getType(String spec)
  {
    // Only types recorded through loaded come from the cache; otherwise the class is loaded and
    // initialised each call.
    Type t = loaded.get(spec);
    if (t != null) return t;
    String cls = specs.get(spec);
    if (cls == null) throw new TypeNotFoundException(spec);
    try
    {
      return Sys.loadType(Class.forName(cls, true, Registry.class.getClassLoader()));
    }
    catch (ClassNotFoundException e)
    {
      throw new TypeNotFoundException(spec);
    }
  }

  /** The concrete types that are the given type, in type list order. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    ArrayList<TypeInfo> list = new ArrayList<>();
    // Every listed class is loaded here, so one class that cannot be found fails the whole call.
    for (String spec : specs.keySet().toArray(new String[0]))
    {
      TypeInfo t = getType(spec);
      if (t.is(base) && !t.isInterface() && !t.isAbstract()) list.add(t);
    }
    return list.toArray(new TypeInfo[0]);
  }

  /**
   * In this stub the time this registry object was made.
   */
  public BAbsTime getLastBuildTime() { return BAbsTime.make(buildTime); }

  // stand-in plumbing for Sys, Type and the agent lists

  public String moduleOf(String className) { return modules.getOrDefault(className, "baja"); }
  public boolean hasModule(String module) { return modules.containsValue(module); }
  /**
   * Matched on the type's string form, as module:Name.
   */
  public boolean isTransient(Type t) { return transients.contains(t.toString()); }
  public void loaded(Type t) { loaded.putIfAbsent(t.toString(), t); }

  /** The agent types registered on the given type or on any type it is. */
  public Type[] getAgents(Type on)
  {
    ArrayList<Type> list = new ArrayList<>();
    // Agents come in type-list order; an entry whose spec is not listed throws
    // TypeNotFoundException.
    for (Map.Entry<String, String> e : agents.entrySet())
      if (on.is(getType(e.getValue()))) list.add((Type)getType(e.getKey()));
    return list.toArray(new Type[0]);
  }

  private static final String[] BAJA =
  {
    "javax.baja.sys.BObject", "javax.baja.sys.BValue", "javax.baja.sys.BSimple", "javax.baja.sys.BComplex",
    "javax.baja.sys.BStruct", "javax.baja.sys.BComponent", "javax.baja.sys.BInterface", "javax.baja.sys.BString",
    "javax.baja.sys.BNumber", "javax.baja.sys.BInteger", "javax.baja.sys.BBoolean", "javax.baja.sys.BAbsTime",
    "javax.baja.sys.BRelTime", "javax.baja.sys.BFacets", "javax.baja.sys.BIcon", "javax.baja.sys.BFrozenEnum",
    "javax.baja.sys.BSingleton", "javax.baja.sys.BAction", "javax.baja.sys.BTopic", "javax.baja.sys.BLink",
    "javax.baja.sys.BIMixIn", "javax.baja.sys.BIService", "javax.baja.sys.BAbstractService", "javax.baja.sys.BModule",
    "javax.baja.naming.BOrd", "javax.baja.naming.BOrdScheme", "javax.baja.naming.BOrdScheme$BStationScheme",
    "javax.baja.naming.BOrdScheme$BSlotScheme", "javax.baja.naming.BOrdScheme$BHandleScheme",
    "javax.baja.naming.BOrdScheme$BServiceScheme", "javax.baja.naming.BOrdScheme$BFileScheme",
    "javax.baja.naming.BOrdScheme$BChildrenScheme", "javax.baja.security.BPermissions",
    "javax.baja.security.BIProtected",
    "javax.baja.user.BUser", "javax.baja.space.BComponentSpace", "javax.baja.util.BUnrestrictedFolder",
    "javax.baja.util.BFormat", "javax.baja.web.BWebServlet", "javax.baja.web.BWebService",
    "javax.baja.control.BControlPoint", "javax.baja.status.BStatusValue", "javax.baja.collection.BICollection",
    "javax.baja.collection.BIList", "javax.baja.collection.BITable", "javax.baja.nav.BINavNode",
    "javax.baja.file.BIFile", "javax.baja.file.BLocalFile", "javax.baja.agent.BIAgent",
  };

  private final LinkedHashMap<String, String> specs = new LinkedHashMap<>();
  private final HashMap<String, String> modules = new HashMap<>();
  private final LinkedHashMap<String, String> agents = new LinkedHashMap<>();
  private final HashSet<String> transients = new HashSet<>();
  private final ConcurrentHashMap<String, Type> loaded = new ConcurrentHashMap<>();
  private final long buildTime = System.currentTimeMillis();
}
