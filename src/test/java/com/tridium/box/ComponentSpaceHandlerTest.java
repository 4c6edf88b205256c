/*
 * Tests the component space session handler by making one server session per test, adding the
 * handler to it under the id cs on the station ord, and sending each request through callssc.
 * Results that arrive later, such as slot loads and subscription events, are read with pollchgs,
 * whose first entry holds the handler's ops under evs.s. Each test works on a data folder holding
 * a BCounter whose handle is kept in h, so ops and handle-based requests can be matched to it.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tridium.box.json.BsonEncoderPlugin;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.BUnrestrictedFolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** box:ComponentSpaceSessionHandler through makessc, callssc and pollchgs. */
public class ComponentSpaceHandlerTest extends BoxTestBase
{
  private BComponent data;
  private BCounter counter;
  private String id, h;

  @Before
  public void handler() throws Exception
  {
    data = new BUnrestrictedFolder();
    root.add("data", data);
    counter = new BCounter();
    data.add("counter", counter);
    // The handle names the counter in handle-based requests such as invokeAction, serverSideCall,
    // makeLink and handleToPath.
    h = (String)counter.getHandle();
    id = (String)call("ssession", "make", null);
    // makessc answers JSON null on success; the handler is opened on the ord station: given as
    // scarg.
    assertEquals(JSONObject.NULL, call("ssession", "makessc", new JSONObject().put("id", id).put("scid", "cs")
      .put("scts", "box:ComponentSpaceSessionHandler").put("scarg", "station:")));
  }

  private JSONObject req(String key, Object arg)
  {
    // Every handler call carries the session id, the handler id cs, the handler key sck and its
    // argument scarg.
    return new JSONObject().put("id", id).put("scid", "cs").put("sck", key).put("scarg", arg);
  }
  private Object h(String key, Object arg) throws Exception { return call("ssession", "callssc", req(key, arg)); }
  private String fails(String key, Object arg) throws Exception
  {
    return error(cx, "ssession", "callssc", req(key, arg));
  }
  private JSONObject at(String handle) { return new JSONObject().put("h", handle); }
  /**
   * Encodes a value through BsonEncoderPlugin.marshal and parses the text, giving the JSON form
   * that action arguments, call arguments and sync ops carry.
   */
  private static JSONObject json(BValue v) throws Exception { return new JSONObject(BsonEncoderPlugin.marshal(v)); }

  /** The ops of the handler in the next poll. */
  private JSONArray poll() throws Exception
  {
    // The session holds only the cs handler, so the first poll entry is its own and its ops are
    // returned.
    return ((JSONArray)call("ssession", "pollchgs", new JSONObject().put("id", id))).getJSONObject(0)
      .getJSONObject("evs").getJSONArray("s");
  }

  @Test
  public void initChecksReadPermission() throws Exception
  {
    // Permission bit 1 lets the reader make the handler, while 0 makes init fail with a
    // PermissionException.
    Context reader = as("reader", 1);
    String other = (String)entry(reader, "ssession", "make", null).get("b");
    JSONObject make = new JSONObject().put("id", other).put("scid", "cs")
      .put("scts", "box:ComponentSpaceSessionHandler").put("scarg", "station:");
    assertEquals(JSONObject.NULL, entry(reader, "ssession", "makessc", make).get("b"));
    String none = (String)entry(as("none", 0), "ssession", "make", null).get("b");
    // put overwrites the id in the same request object with the new session's id, keeping the
    // other fields.
    assertTrue(error(as("none", 0), "ssession", "makessc", make.put("id", none)).contains("PermissionException"));
    // A failed init leaves no cs slot on that session, so the handler is not kept.
    assertNull(((BComponent)service.getSsession().get(none)).get("cs"));
  }

  @Test
  public void loadRootGivesHandleAndType() throws Exception
  {
    // similar compares JSON content without regard to key order.
    assertTrue(((JSONObject)h("loadRoot", null))
      .similar(new JSONObject().put("h", root.getHandle()).put("t", "baja:Component")));
  }

  @Test
  public void loadSlotsComeInTheNextPoll() throws Exception
  {
    // loadSlots answers null at once; the loaded slots come as an l op in the next poll. With
    // depth d of 0 the counter child is listed without its own slot list.
    assertEquals(JSONObject.NULL, h("loadSlots", new JSONObject().put("o", "slot:/data").put("d", 0)));
    JSONObject load = poll().getJSONObject(0);
    assertEquals("l", load.getString("nm"));
    JSONObject kid = load.getJSONArray("s").getJSONObject(0).getJSONArray("s").getJSONObject(0);
    assertEquals("counter", kid.getString("n"));
    assertEquals(h, kid.getString("h"));
    assertFalse(kid.has("s"));
    // A second poll is empty, so each queued op is handed out once.
    assertEquals(0, poll().length());
  }

  @Test
  public void subscribedChangesComeUntilUnsub() throws Exception
  {
    // Subscribing answers the handles of the subscribed components and, under e, an initial load
    // op for them.
    JSONObject sub = (JSONObject)h("sub", new JSONArray().put("slot:/data/counter"));
    assertEquals("[\"" + h + "\"]", sub.getJSONArray("h").toString());
    assertEquals("l", sub.getJSONObject("e").getJSONArray("s").getJSONObject(0).getString("nm"));
    counter.set(BCounter.count, BInteger.make(5));
    counter.add("x", BString.make("y"));
    counter.rename(counter.getProperty("x"), "z", null);
    counter.setFlags(counter.getSlot("z"), 1);
    counter.setFacets(counter.getSlot("z"), BFacets.make("a", BString.make("b")));
    counter.remove("z");
    counter.setFacets(BCounter.add, BFacets.make("a", BString.make("b")));
    // The poll gives one op per change above, in order, so the op names spell sarfxvx: set, add,
    // rename, flags, facets on z, remove, and facets on the add action.
    JSONArray ops = poll();
    assertEquals(7, ops.length());
    // The set op carries the counter's handle, type and names, and under s the changed property
    // with type baja:Integer and value 5.
    assertTrue(ops.getJSONObject(0).similar(new JSONObject("{'nm':'s','h':'" + h
      + "','n':'count','cd':'test:Counter','cdn':'counter','dn':'Count',"
      + "'s':[{'nm':'p','n':'count','t':'baja:Integer','dn':'Count','d':'5','v':'5'}]}")));
    String ids = "";
    for (int i = 0; i < 7; i++) ids += ops.getJSONObject(i).getString("nm");
    assertEquals("sarfxvx", ids);
    assertEquals("Add", ops.getJSONObject(6).getString("dn"));
    assertEquals("z", ops.getJSONObject(2).getString("nn"));
    // After unsub, the counter's next change yields no op.
    assertEquals(JSONObject.NULL, h("unsub", new JSONArray().put("slot:/data/counter")));
    counter.set(BCounter.count, BInteger.make(6));
    assertEquals(0, poll().length());
  }

  @Test
  public void defaultsAreLeftOutUnlessFacetsDiffer() throws Exception
  {
    BControlPoint plain = new BControlPoint(), units = new BControlPoint();
    units.set(BControlPoint.facets, BFacets.make("units", BString.make("m")));
    data.add("plain", plain);
    data.add("units", units);
    // Changing only the facets of count, while its value stays at the default 0, is enough to make
    // the load list it.
    counter.setFacets(BCounter.count, BFacets.make("precision", BInteger.make(2)));
    JSONArray ords = new JSONArray().put("slot:/data/plain").put("slot:/data/units").put("slot:/data/counter");
    JSONArray e = ((JSONObject)h("sub", ords)).getJSONObject("e").getJSONArray("s");
    // Slots at their defaults are left out: plain lists none, units lists out and facets, and the
    // counter lists count.
    assertEquals(0, slots(e, 0).length());
    assertEquals("[\"out\",\"facets\"]", names(slots(e, 1)));
    assertEquals("[\"count\"]", names(slots(e, 2)));
  }

  private static JSONArray slots(JSONArray ops, int i)
  {
    // Reaches the slot list of the loaded component inside load op i.
    return ops.getJSONObject(i).getJSONArray("s").getJSONObject(0).getJSONArray("s");
  }

  private static String names(JSONArray slots)
  {
    JSONArray n = new JSONArray();
    for (int i = 0; i < slots.length(); i++) n.put(slots.getJSONObject(i).getString("n"));
    return n.toString();
  }

  @Test
  public void loadSlotPathGivesSlots() throws Exception
  {
    counter.set(BCounter.count, BInteger.make(3));
    JSONObject bo = new JSONObject().put("bo", "station:|slot:/");
    JSONObject spi = new JSONObject().put("o", "slot:data").put("sn", "counter");
    // loadSlotPath resolves each entry's ord o against the base ord bo and answers the slot named
    // sn on it: here slot counter of data, with data's handle and the counter's encoded value
    // holding count 3.
    JSONObject s = ((JSONArray)h("loadSlotPath", bo.put("spi", new JSONArray().put(spi)))).getJSONObject(0);
    assertEquals(data.getHandle(), s.getString("h"));
    assertEquals("counter", s.getString("n"));
    assertEquals("counter", s.getString("dn"));
    assertEquals("test:Counter", s.getString("d"));
    assertEquals("3", s.getJSONObject("v").getJSONArray("s").getJSONObject(0).getString("v"));
    bo.put("spi", new JSONArray().put(new JSONObject().put("o", "slot:data").put("sn", "nope")));
    // An unknown slot name fails with a message naming the slot and the resolved ord.
    assertTrue(fails("loadSlotPath", bo).contains("Slot doesn't exist: nope at station:|slot:/data"));
  }

  @Test
  public void handleAndServiceGiveSlotPaths() throws Exception
  {
    // handleToPath turns the counter's handle into its slot path, and serviceToPath finds the
    // service of a type and gives its path.
    assertEquals("/data/counter", h("handleToPath", h));
    assertEquals("/Services/BoxService", h("serviceToPath", "box:BoxService"));
  }

  @Test
  public void invokeActionGivesTheReturn() throws Exception
  {
    // invokeAction finds the component by handle h and the action by a and decodes argument b; add
    // with 8 on a count of 0 answers 8.
    assertEquals("8",
      ((JSONObject)h("invokeAction", at(h).put("a", "add").put("b", json(BInteger.make(8))))).getString("v"));
    // reset returns nothing, so the answer is JSON null, and the count goes back to 0.
    assertEquals(JSONObject.NULL, h("invokeAction", at(h).put("a", "reset")));
    assertEquals(BInteger.make(0), counter.get(BCounter.count));
    assertTrue(fails("invokeAction", at(h).put("a", "nope")).contains("Could not find Action for Invocation: nope"));
    // An argument of a black listed type is refused even though the action exists.
    assertTrue(fails("invokeAction", at(h).put("a", "add").put("b", json(BRelTime.make(1))))
      .contains("Type is black listed: baja:RelTime"));
  }

  @Test
  public void getActionParameterDefault() throws Exception
  {
    // With no argument given, the default of add comes back encoded, with value 1.
    assertEquals("1", ((JSONObject)h("getActionParameterDefault", at(h).put("a", "add"))).getString("v"));
  }

  @Test
  public void serverSideCallRunsTheAgent() throws Exception
  {
    // ts names the agent type and m the method on it; greet answers hello plus the component name,
    // and twice with 7 answers 14.
    JSONObject call = at(h).put("ts", "test:CallHandler");
    assertEquals("hello counter", ((JSONObject)h("serverSideCall", call.put("m", "greet"))).getString("v"));
    assertEquals("14",
      ((JSONObject)h("serverSideCall", call.put("m", "twice").put("b", json(BInteger.make(7))))).getString("v"));
    assertTrue(fails("serverSideCall", call.put("m", "nope")).contains("Could not find valid Server Side Call: nope"));
    // The same request object is reused, so this call keeps m nope but switches to an agent type
    // lacking the server side call interface, which is refused.
    assertTrue(fails("serverSideCall", call.put("ts", "test:PlainAgent"))
      .contains("test:PlainAgent must implement BIServerSideCallHandler!"));
  }

  @Test
  public void makeLinkGivesTheLink() throws Exception
  {
    // Links the counter's count slot to a slot named counter on data; each failing call copies
    // this object and spoils one field to get the matching message, and the last changes link
    // itself.
    JSONObject link = new JSONObject().put("s", h).put("ss", "count").put("t", data.getHandle()).put("ts", "counter");
    JSONObject l = (JSONObject)h("makeLink", link);
    assertEquals("baja:Link", l.getString("t"));
    // The link's first slot value is the source ord, h: followed by the counter's handle.
    assertEquals("h:" + h, l.getJSONArray("s").getJSONObject(0).getString("v"));
    assertTrue(fails("makeLink", new JSONObject(link.toString()).put("s", "zz")).contains("Could not find Source: zz"));
    assertTrue(fails("makeLink", new JSONObject(link.toString()).put("ss", "zz"))
      .contains("Could not find Source Slot: zz"));
    assertTrue(fails("makeLink", new JSONObject(link.toString()).put("t", "zz")).contains("Could not find Target: zz"));
    assertTrue(fails("makeLink", link.put("ts", "zz")).contains("Could not find Target Slot: zz"));
  }

  @Test
  public void navChildrenLeaveOutServerSessions() throws Exception
  {
    // navChildren gives the child ords of the component with the given handle; the server session
    // folder lists none even though a session exists.
    assertEquals("[\"station:|slot:/Services\",\"station:|slot:/data\"]",
      h("navChildren", root.getHandle()).toString());
    assertEquals("[]", h("navChildren", service.getSsession().getHandle()).toString());
  }

  @Test
  public void syncToCommitsTheClientsOps() throws Exception
  {
    // Four ops: two adds that both ask for k?, a set of count to 9 and a rename of k to kk.
    JSONObject ops = new JSONObject().put("nm", "ops").put("s", new JSONArray()
      .put(new JSONObject().put("nm", "a").put("h", h).put("n", "k?")
        .put("s", new JSONArray().put(json(BString.make("q")))))
      .put(new JSONObject().put("nm", "a").put("h", h).put("n", "k?")
        .put("s", new JSONArray().put(json(BOrd.make("h:1")))))
      .put(new JSONObject().put("nm", "s").put("h", h).put("n", "count")
        .put("s", new JSONArray().put(json(BInteger.make(9)))))
      .put(new JSONObject().put("nm", "r").put("h", h).put("n", "k").put("nn", "kk")));
    // One answer entry per op, in order; the add entries give the names used, k and k1, so the
    // second add did not clash with the first.
    assertTrue(((JSONArray)h("syncTo", ops))
      .similar(new JSONArray("[{'id':'a','nn':'k'},{'id':'a','nn':'k1'},{'id':'s'},{'id':'r'}]")));
    // The first add's value ends up under kk because the fourth op renamed k.
    assertEquals("q", counter.get("kk").toString());
    assertEquals("h:1", counter.get("k1").toString());
    assertEquals(BInteger.make(9), counter.get(BCounter.count));
  }
}
