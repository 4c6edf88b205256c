/*
 * Tests the request envelope and the service's record listeners: the order of answers, skipping of
 * messages that are not requests, protocol and channel errors, the disabled-service error, and
 * which records listeners get. Listener records show the user and the remote host and port taken
 * from the request context's facets.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The envelope and the listeners. */
public class ProtocolTest extends BoxTestBase
{
  @Test
  public void messagesAreAnsweredInOrderAndOthersSkipped() throws Exception
  {
    // The middle message has type x instead of rt, so it gets no answer; the two hello requests
    // are answered with their own request ids 7 and 8.
    JSONArray m = post(cx, msg("sys", "hello", null).put("r", 7), new JSONObject().put("t", "x"),
      msg("sys", "hello", null).put("r", 8)).getJSONArray("m");
    assertEquals(2, m.length());
    assertEquals(7, m.getJSONObject(0).getInt("r"));
    assertEquals(8, m.getJSONObject(1).getInt("r"));
    assertEquals("world", m.getJSONObject(1).getString("b"));
  }

  @Test
  public void wrongProtocolThrows() throws Exception
  {
    try
    {
      // A protocol other than box makes handleRequest throw instead of writing an error entry.
      service.handleRequest(new StringReader("{\"p\":\"nope\",\"m\":[]}"), new StringWriter(), cx);
      fail();
    }
    catch (Exception e) { assertTrue(e.getMessage().contains("nope")); }
  }

  @Test
  public void unknownChannelOrKeyAndDisabledServiceAreErrors() throws Exception
  {
    assertTrue(error(cx, "nope", "hello", null).contains("Could not find Box Channel"));
    assertTrue(error(cx, "sys", "nope", null).contains("Unsupported Key: nope"));
    // Once the service is disabled, even a valid hello is answered with a non-operational error
    // that has cf set.
    service.setEnabled(false);
    JSONObject e = entry(cx, "sys", "hello", null);
    assertEquals("BoxNonOperationalError", e.getString("et"));
    assertTrue(e.getBoolean("cf"));
  }

  @Test
  public void listenersGetRecordsUntilUnregistered() throws Exception
  {
    ArrayList<String> records = new ArrayList<>();
    BBoxService.IBoxListener l = (BAbsTime t, BBoxRecordType type, String user, String host, int port, String data) ->
      records.add(type.getTag() + ' ' + user + ' ' + host + ' ' + port + ' ' + data);
    service.registerListener(l);
    // The remoteHost and remotePort facets on the context become the host and port in each record.
    Context remote = new BasicContext(cx,
      BFacets.make("remoteHost", BString.make("10.0.0.9"), "remotePort", BInteger.make(5000)));
    post(remote, msg("sys", "hello", null), msg("ssession", "make", null), msg("sys", "nope", null));
    // Three messages give four records: one request record for the whole post, a status record for
    // the new session, an error record for the bad key and one response record.
    assertEquals(4, records.size());
    assertTrue(records.get(0).startsWith("request admin 10.0.0.9 5000 {"));
    assertTrue(records.get(1).startsWith("status admin 10.0.0.9 5000 Created Server Session: serverSession"));
    assertTrue(records.get(2).startsWith("error admin 10.0.0.9 5000 java.lang.Exception: Unsupported Key: nope"));
    assertTrue(records.get(3).startsWith("response admin 10.0.0.9 5000 {\"v\":1"));
    service.unregisterListener(l);
    post(remote, msg("sys", "hello", null));
    assertEquals(4, records.size());

    service.registerListener(new BBoxService.IBoxListener()
    {
      public void newRecord(BAbsTime t, BBoxRecordType type, String user, String host, int port, String data)
      {
        records.add(type.getTag());
        // Unregistering from inside the callback leaves the request working; hello still answers
        // world and this listener got only the first record.
        service.unregisterListener(this);
      }
    });
    assertEquals("world", post(remote, msg("sys", "hello", null)).getJSONArray("m").getJSONObject(0).getString("b"));
    assertEquals(5, records.size());
  }
}
