/*
 * Tests server sessions through the ssession channel, covering make, del, makessc, removessc,
 * callssc and pollchgs with BEchoHandler and BQuietHandler as handlers. Sessions live under the
 * service's ssession folder keyed by their id, and each handler lives on its session under a slot
 * named from its handler id. Messages without an id reach the session made earlier in the same
 * post.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.baja.sys.BAbsTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Server sessions and their handlers. */
public class ServerSessionTest extends BoxTestBase
{
  private String make() throws Exception { return (String)call("ssession", "make", null); }

  private BServerSession session(String id) { return (BServerSession)service.getSsession().get(id); }

  private static JSONObject req(String id, String scid) { return new JSONObject().put("id", id).put("scid", scid); }

  private Object makessc(String id, String type, Object arg) throws Exception
  {
    // Every handler made through this helper has the id echo 1 and is stored on the session as
    // slot echo$201.
    return call("ssession", "makessc", req(id, "echo 1").put("scts", type).put("scarg", arg));
  }

  @Test
  public void makeAddsASessionOfTheUserKeptForTheRequest() throws Exception
  {
    String id = make();
    // Ids are serverSession followed by digits, and the session records the name of the user that
    // made it.
    assertTrue(id.matches("serverSession\\d+"));
    assertEquals("admin", session(id).getUserName());
    // Neither makessc nor pollchgs here names an id, yet both reach the session made by the first
    // message of this post.
    JSONArray m = post(cx, msg("ssession", "make", null),
      msg("ssession", "makessc", new JSONObject().put("scid", "e").put("scts", "test:EchoHandler").put("scarg", 1)),
      msg("ssession", "pollchgs", new JSONObject())).getJSONArray("m");
    assertEquals("ready 1", m.getJSONObject(1).getString("b"));
    assertEquals("e", m.getJSONObject(2).getJSONArray("b").getJSONObject(0).getString("scid"));
    // Two sessions exist now, the one from make above and the one made inside the post.
    assertEquals(2, service.getSsession().getChildren(BServerSession.class).length);
  }

  @Test
  public void delRemovesOnlyTheUsersOwnSession() throws Exception
  {
    String id = make();
    // Another user, even with permission bits 63, cannot delete a session it does not own.
    assertTrue(error(as("other", 63), "ssession", "del", new JSONObject().put("id", id))
      .contains("Security Exception: cannot access Server Session: " + id));
    assertEquals(JSONObject.NULL, call("ssession", "del", new JSONObject().put("id", id)));
    assertNull(session(id));
    // Deleting again fails because the session is gone.
    assertTrue(error(cx, "ssession", "del", new JSONObject().put("id", id))
      .contains("Could not find Server Session: " + id));
  }

  @Test
  public void pollchgsGivesEventsPerHandlerAndRenews() throws Exception
  {
    String id = make();
    makessc(id, "test:EchoHandler", "x");
    call("ssession", "callssc", req(id, "echo 1").put("sck", "echo").put("scarg", "a"));
    JSONArray p = (JSONArray)call("ssession", "pollchgs", new JSONObject().put("id", id));
    // One echo call gives evs 1, the count that detachEvents writes and then resets.
    assertTrue(p.similar(new JSONArray("[{'scid':'echo 1','evs':1}]")));
    call("ssession", "makessc", req(id, "quiet").put("scts", "test:QuietHandler").put("scarg", 0));
    p = (JSONArray)call("ssession", "pollchgs", new JSONObject().put("id", id));
    // The next poll shows 0 for echo, since its count was reset, and null for the quiet handler,
    // which defines no events of its own.
    assertTrue(p.toString(), p.similar(new JSONArray("[{'scid':'echo 1','evs':0},{'scid':'quiet','evs':null}]")));
    // Polling stamps the session's last poll changes time.
    assertTrue(!session(id).getLastPollChanges().isNull());
  }

  @Test
  public void makesscAddsHandlersOfHandlerTypesOnly() throws Exception
  {
    String id = make();
    assertEquals("ready x", makessc(id, "test:EchoHandler", "x"));
    assertTrue(session(id).get("echo$201") instanceof BEchoHandler);
    // A type that is not a server session handler is refused by its spec.
    assertTrue(error(cx, "ssession", "makessc", req(id, "b").put("scts", "box:ServerSession").put("scarg", 1))
      .contains("Invalid Server Session Handler Type: box:ServerSession"));
    assertTrue(error(cx, "ssession", "makessc", req(id, "f").put("scts", "test:EchoHandler").put("scarg", "fail"))
      .contains("init failed"));
    // A handler whose init throws is not kept on the session.
    assertNull(session(id).get("f"));
    assertEquals(JSONObject.NULL, call("ssession", "removessc", req(id, "echo 1")));
    assertNull(session(id).get("echo$201"));
  }

  @Test
  public void callsscAnswersFromTheHandler() throws Exception
  {
    String id = make();
    makessc(id, "test:EchoHandler", "x");
    JSONObject echo = req(id, "echo 1").put("sck", "echo").put("scarg", new JSONObject().put("a", 1));
    assertTrue(((JSONObject)call("ssession", "callssc", echo)).similar(new JSONObject("{'a':1}")));
    // An unknown handler id and a key the handler's service refuses give different errors; the key
    // error names the handler by its slot name.
    assertTrue(error(cx, "ssession", "callssc", req(id, "nope").put("sck", "echo"))
      .contains("Could not find Server Session Handler: nope"));
    assertTrue(error(cx, "ssession", "callssc", req(id, "echo 1").put("sck", "nope"))
      .contains("Unsupported Key: nope for Server Session Handler: echo$201"));
  }

  @Test
  public void runningSessionIsCountedAndExpires() throws Exception
  {
    ArrayList<String> status = new ArrayList<>();
    service.registerListener((t, type, user, host, port, data) ->
    {
      if (type == BBoxRecordType.status)
        status.add(data);
    });
    // Starting the ssession folder makes sessions made afterwards run, so they count toward
    // getSessionCount and can expire.
    service.getSsession().start();
    String id = make();
    BServerSession s = session(id);
    assertTrue(s.isRunning());
    assertEquals(1, service.getSessionCount());
    // created is stamped when the session is made, within 5 seconds of now.
    assertTrue(BAbsTime.now().getMillis() - s.getCreated().getMillis() < 5000);
    makessc(id, "test:EchoHandler", "x");
    assertTrue(!((BEchoHandler)s.get("echo$201")).getCreated().isNull());
    // Expiring removes the session from its parent and drops the count to 0; status record 0 is
    // the creation, and record 1 names the expired session by its slot path.
    s.expire();
    assertNull(s.getParent());
    assertEquals(0, service.getSessionCount());
    assertEquals("Server Session Expired: /Services/BoxService/ssession/" + id, status.get(1));
  }
}
