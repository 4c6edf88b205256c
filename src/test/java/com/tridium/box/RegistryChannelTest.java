/*
 * Tests the registry channel's loadTypes, loadContract and getConcreteTypes keys, the server cache
 * levels as seen through the registry's spy size, the dependency tree that TypeNodeBuilder prints
 * in a separate JVM, and the service's spy page. The nested types supply edge cases: two specs
 * with the same hash, and a type that depends on itself through its action.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The registry channel, the type dependency tree and spy. */
public class RegistryChannelTest extends BoxTestBase
{
  private JSONObject loadTypes(String spec, boolean ec) throws Exception
  {
    // t lists the type specs to load and ec asks for contracts too; the answer maps each spec and
    // its dependencies to type info.
    return (JSONObject)call("reg", "loadTypes", new JSONObject().put("t", new JSONArray().put(spec)).put("ec", ec));
  }

  @Test
  public void loadTypesGivesTypesAndDependencies() throws Exception
  {
    JSONObject t = loadTypes("box:BoxService", false);
    JSONObject box = t.getJSONObject("box:BoxService");
    assertEquals("baja:AbstractService", box.getString("p"));
    // The flags isc, isx and isv are true, and there is no c entry because ec was false.
    assertTrue(box.getBoolean("isc") && box.getBoolean("isx") && box.getBoolean("isv"));
    assertFalse(box.has("c"));
    assertEquals("module://icons/x16/rectangle.png", box.getString("ic"));
    assertEquals("[\"baja:IService\"]", t.getJSONObject("baja:AbstractService").getJSONArray("it").toString());
    assertTrue(t.getJSONObject("baja:AbstractService").getBoolean("a"));
    assertEquals("baja:FrozenEnum", t.getJSONObject("box:ServerCacheConfig").getString("p"));
    // A dependency with nothing to report comes back as an empty object.
    assertEquals(0, t.getJSONObject("baja:Component").length());
    assertTrue(t.has("box:BoxServlet"));
    JSONArray c = loadTypes("box:ServerSession", true).getJSONObject("box:ServerSession").getJSONArray("c");
    assertEquals("userName", c.getJSONObject(0).getString("n"));
    assertTrue(error(cx, "reg", "loadTypes", new JSONObject().put("t", new JSONArray().put("box:Nope")).put("ec", true))
      .contains("TypeNotFoundException: box:Nope"));
    // Two specs with one hash still get their own entries, and BB names Aa as its parent.
    t = (JSONObject)call("reg", "loadTypes", new JSONObject().put("t", new JSONArray().put("test:Aa").put("test:BB"))
      .put("ec", false));
    assertEquals("module://icons/x16/aa.png", t.getJSONObject("test:Aa").getString("ic"));
    assertEquals("test:Aa", t.getJSONObject("test:BB").getString("p"));
  }

  @Test
  public void loadContractGivesSlotsOrEnumEntries() throws Exception
  {
    JSONObject slot = ((JSONObject)call("reg", "loadContract", "box:ServerSession")).getJSONArray("box:ServerSession")
      .getJSONObject(1);
    // The second contract slot is the read-only created property, with a null time as its value.
    assertTrue(slot.similar(new JSONObject("{'st':'p','n':'created','dn':'Created','f':'rd',"
      + "'v':{'nm':'p','t':'baja:AbsTime','d':'null','v':'null'}}")));
    JSONArray renew = ((JSONObject)call("reg", "loadContract", "box:ServerSession")).getJSONArray("box:ServerSession");
    // The fourth contract entry is an action, marked by st a.
    assertEquals("a", renew.getJSONObject(3).getString("st"));
    JSONArray e = ((JSONObject)call("reg", "loadContract", "box:ServerCacheConfig"))
      .getJSONArray("box:ServerCacheConfig");
    // An enum type's contract lists its entries by tag, display tag and ordinal; low has ordinal
    // 2.
    assertTrue(e.getJSONObject(2).similar(new JSONObject("{'t':'low','dt':'Low','o':2}")));
  }

  @Test
  public void getConcreteTypesGivesTypesAndSpecs() throws Exception
  {
    JSONObject r = (JSONObject)call("reg", "getConcreteTypes", "box:BoxChannel");
    // The four concrete channel types are listed under s in this order, with info for each under
    // t.
    assertEquals("[\"box:SysChannel\",\"box:RegistryChannel\",\"box:ServerSessionChannel\",\"box:OrdChannel\"]",
      r.getJSONArray("s").toString());
    assertEquals(4, r.getJSONObject("t").length());
    r = (JSONObject)call("reg", "getConcreteTypes", "test:Aa");
    assertTrue(r.toString(), r.getJSONObject("t").has("test:BB"));
  }

  @Test
  public void cacheLevels() throws Exception
  {
    service.setServerCacheConfig(BServerCacheConfig.high);
    loadTypes("box:ServerSession", false);
    // At the high level the answer of the first load, made without contracts, is given again
    // though ec is now true; switching cx to the language fr gets a fresh answer with the
    // contract.
    assertFalse(loadTypes("box:ServerSession", true).getJSONObject("box:ServerSession").has("c"));
    cx = new BasicContext(admin, "fr");
    assertTrue(loadTypes("box:ServerSession", true).getJSONObject("box:ServerSession").has("c"));

    service.setServerCacheConfig(BServerCacheConfig.medium);
    assertTrue(loadTypes("box:ServerSession", true).getJSONObject("box:ServerSession").has("c"));
    // At medium the registry holds 11 entries; switching to low keeps them until the next load,
    // which empties the cache.
    String size = spy(service.getReg());
    assertTrue(size, size.contains("Size: 11\n"));
    service.setServerCacheConfig(BServerCacheConfig.low);
    assertTrue(spy(service.getReg()).contains("Size: 11\n"));
    loadTypes("box:ServerSession", true);
    assertTrue(spy(service.getReg()).contains("Size: 0"));

    service.setServerCacheConfig(BServerCacheConfig.medium);
    loadTypes("box:ServerSession", true);
    // After start, switching to low empties the cache at once, without waiting for another load.
    service.start();
    service.setServerCacheConfig(BServerCacheConfig.low);
    assertTrue(spy(service.getReg()).contains("Size: 0"));
  }

  @Test
  public void typeNodeBuilderMainPrintsTheTree() throws Exception
  {
    String tree = run("box:ServerSession");
    // The tree prints each type with its dependencies indented two more spaces per level.
    assertTrue(tree, tree.startsWith("box:ServerSession\n  ") && tree.contains("\n  baja:Component\n")
      && tree.contains("\n    baja:Complex\n"));
    // With no argument the tool prints a usage line and still exits with 0.
    assertEquals("Please enter a type spec as an argument!\n", run());
    // The self-dependent type lists itself once as a child and the tree continues with its other
    // dependencies.
    assertTrue(run("test:Loop").startsWith("test:Loop\n  test:Loop\n  baja:Component\n"));
  }

  @Test
  public void spyShowsSessionsAndCacheSize() throws Exception
  {
    String s = spy(service);
    // With no session limit set the spy shows none, and no session is active.
    assertTrue(s, s.contains("== Session Limit ==\nLimit: none\nActive Count: 0\n"));
    assertTrue(s.contains("== Component ==\nType: box:BoxService\n"));
  }

  /** Two tiny types whose specs, test:Aa and test:BB, have the same hash. */
  public static class BAa extends BObject { }

  public static class BBB extends BAa { }

  /** A type whose action answers its own type, so it depends on itself. */
  public static class BLoop extends BComponent
  {
    public static final Action copy = newAction(0, null);

    public BLoop doCopy() { return new BLoop(); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BLoop.class);
  }

  private static String spy(BComponent c) throws Exception
  {
    StringWriter w = new StringWriter();
    c.spy(new SpyWriter(w));
    // Line separators become \n so the assertions hold on any platform.
    return w.toString().replace(System.lineSeparator(), "\n");
  }

  private static String run(String... args) throws Exception
  {
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "com.tridium.box.typenode.TypeNodeBuilder";
    System.arraycopy(args, 0, cmd, 4, args.length);
    // The tool runs as a separate java process on this test's classpath; stderr is discarded and
    // only stdout is read.
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit fails the test before the output is used.
    assertEquals(0, p.waitFor());
    return out.replace(System.lineSeparator(), "\n");
  }
}
