/*
 * Builds a fresh in-memory station before each test, with a BOX service under Services, and gives
 * subclasses helpers that wrap messages in a request envelope, post it to the service's
 * handleRequest and parse the answer. post returns the whole response, and entry picks the first
 * answer in its message array. call and error assert that this answer is a reply or a BoxError and
 * return its body. All helpers except as and msg use the service that buildStation sets up, so
 * buildStation must run before them.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;

import com.tridium.sys.Nre;

import java.io.StringReader;
import java.io.StringWriter;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.util.BUnrestrictedFolder;

import org.json.JSONObject;
import org.junit.Before;

/**
 * Builds a station with a BOX service whose start (and so its licence check) has not run, and
 * posts BOX requests to it.
 */
public abstract class BoxTestBase
{
  protected BComponent root, services;
  protected BBoxService service;
  protected BComponentSpace space;
  protected final BUser admin = new BUser("admin", BPermissions.all, BOrd.make("station:|slot:/Services"), BOrd.NULL);
  /**
   * Requests run as the admin user unless a test passes another context; the field is not final,
   * so a subclass can swap it, for instance to change the language.
   */
  protected Context cx = new BasicContext(admin, null);

  @Before
  public void buildStation() throws Exception
  {
    root = new BComponent();
    services = new BUnrestrictedFolder();
    root.add("Services", services);
    service = new BBoxService();
    services.add("BoxService", service);
    space = new BComponentSpace("station", root);
    Nre.station = space;
    // Only serviceStarted is called, never start, so the service is usable without the startup
    // path.
    service.serviceStarted();
  }

  protected static Context as(String name, int permissions)
  {
    // The user gets no home ord and only the given permission bits, so tests can compare a reader
    // (1), a user with no rights (0) and others.
    return new BasicContext(new BUser(name, BPermissions.make(permissions), BOrd.NULL, BOrd.NULL), null);
  }

  protected static JSONObject msg(String channel, String key, Object body)
  {
    // The request id r is always 1, and a Java null body becomes JSON null because JSONObject.put
    // with a null value would drop the key.
    return new JSONObject().put("t", "rt").put("c", channel).put("k", key).put("r", 1)
      .put("b", body == null ? JSONObject.NULL : body);
  }

  /** Posts messages in one request and answers the response. */
  protected JSONObject post(Context cx, JSONObject... messages) throws Exception
  {
    StringWriter w = new StringWriter();
    // The envelope names protocol box and carries the messages in order under m; the service
    // writes its JSON answer into w.
    service.handleRequest(new StringReader(new JSONObject().put("p", "box").put("m", messages).toString()), w, cx);
    return new JSONObject(w.toString());
  }

  /** The entry answering one message. */
  protected JSONObject entry(Context cx, String channel, String key, Object body) throws Exception
  {
    return post(cx, msg(channel, key, body)).getJSONArray("m").getJSONObject(0);
  }

  /** The body of a successful answer. */
  protected Object call(String channel, String key, Object body) throws Exception
  {
    JSONObject e = entry(cx, channel, key, body);
    // The whole entry is the assertion message, so a failure shows what came back instead of a
    // reply, such as an error entry.
    assertEquals(e.toString(), "rp", e.getString("t"));
    return e.get("b");
  }

  /** The error text of a failed answer. */
  protected String error(Context cx, String channel, String key, Object body) throws Exception
  {
    JSONObject e = entry(cx, channel, key, body);
    assertEquals(e.toString(), "BoxError", e.getString("et"));
    return e.getString("b");
  }
}
