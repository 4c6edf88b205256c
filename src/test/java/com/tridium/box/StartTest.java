/*
 * Boots the station by running Nre.main on a daemon thread, polls until its web service reports a
 * port, then posts one "hello" message to /box and checks the reply. The reply is a fatal-fault
 * message whose body mentions the refused licence. Gzip is used only when the client asks for it
 * and "box.disableGzipped" is not set. Once the BOX servlet is disabled, the answer is 410.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tridium.sys.Nre;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.web.BWebService;

import org.json.JSONObject;
import org.junit.Test;

/** The real start serves POST /box, and its licence is refused. */
public class StartTest
{
  private static final String HELLO =
    "{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"sys\",\"k\":\"hello\",\"r\":1,\"b\":null}]}";

  @Test
  public void startServesBoxAndAnswersFatalFault() throws Exception
  {
    System.setProperty("web.port", "0");
    // Clears any station left by an earlier test in the same JVM, so the polling loop waits for
    // the one this run builds.
    Nre.station = null;
    Thread main = new Thread(() ->
    {
      try
      {
        // Nre.main ends by joining its own thread, so it never returns and must run on its own
        // thread; the daemon flag keeps it from holding the JVM open.
        Nre.main(new String[0]);
      }
      catch (Exception e) { }
    });
    main.setDaemon(true);
    main.start();
    int port = 0;
    BComponent services = null;
    // Polls at most 200 times, 50 ms apart, which is about ten seconds. If no positive port ever
    // appears, port stays 0 and the first post fails.
    for (int i = 0; i < 200 && port <= 0; i++)
    {
      Thread.sleep(50);
      BComponentSpace station = Nre.station;
      if (station == null) continue;
      services = (BComponent)station.getRootComponent().get("Services");
      // The services may not hold a started WebService yet, so a RuntimeException here just means
      // "try again on the next pass".
      try { port = ((BWebService)services.get("WebService")).getPort(); } catch (RuntimeException notYet) { }
    }

    // "identity" asks for no compression, so the body can be read as plain UTF-8 JSON.
    HttpURLConnection c = post(port, false);
    assertEquals(200, c.getResponseCode());
    assertNull(c.getHeaderField("Content-Encoding"));
    JSONObject m = new JSONObject(read(c.getInputStream())).getJSONArray("m").getJSONObject(0);
    assertEquals("BoxFatalFaultError", m.getString("et"));
    assertTrue(m.getBoolean("cf"));
    assertTrue(m.getString("b").contains("Feature not licensed"));

    c = post(port, true);
    assertEquals("gzip", c.getHeaderField("Content-Encoding"));
    assertTrue(read(new GZIPInputStream(c.getInputStream())).contains("BoxFatalFaultError"));

    // The property is process-wide, so the finally block clears it before the servlet check and
    // before any later test.
    System.setProperty("box.disableGzipped", "true");
    try { assertNull(post(port, true).getHeaderField("Content-Encoding")); }
    finally { System.clearProperty("box.disableGzipped"); }

    ((BBoxService)services.get("BoxService")).getServlet().setEnabled(false);
    // A disabled servlet answers 410 rather than processing the message.
    assertEquals(410, post(port, false).getResponseCode());
  }

  private static HttpURLConnection post(int port, boolean gzip) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/box").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Accept-Encoding", gzip ? "gzip" : "identity");
    // The body is written here; the request is sent when the caller first reads the response code
    // or a header.
    c.getOutputStream().write(HELLO.getBytes(StandardCharsets.UTF_8));
    return c;
  }

  private static String read(InputStream in) throws Exception
  {
    try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
  }
}
