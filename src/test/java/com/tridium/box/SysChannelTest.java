/*
 * Drives the "sys" channel through BoxTestBase's call helper, which takes a channel, a key and a
 * body, and its error helper. Both run under the shared context field cx. Each test swaps cx to
 * change the user, the language, the facets or the web op, then reads the JSON that comes back.
 * Client error reporting is observed through a listener registered on the shared service.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.Test;

/** The sys channel. */
public class SysChannelTest extends BoxTestBase
{
  @Test
  public void propsDescribeUserAndService() throws Exception
  {
    JSONObject p = (JSONObject)call("sys", "props", null);
    assertEquals("admin", p.getString("userName"));
    assertEquals("en", p.getString("lang"));
    // Checks the shape only: a four-digit year, two-digit month and day, a 'T', anything, then a
    // trailing 'Z' for UTC.
    assertTrue(p.getString("regLastBuildTime").matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
    assertTrue(p.getBoolean("enableWebStorage"));
    assertEquals("station:|slot:/Services", p.getString("userHome"));
    assertEquals("DD-MMM-YY h:mm:ss a z", p.getString("timeFormat"));
    assertFalse(p.getBoolean("logClientErrors"));
  }

  @Test
  public void timeFormatComesFromFacetThenBajaLexicon() throws Exception
  {
    // Wrapping the default context with a "timeFormat" facet makes that facet win over the default
    // "DD-MMM-YY h:mm:ss a z".
    cx = new BasicContext(cx, BFacets.make("timeFormat", BString.make("hh:mm a")));
    assertEquals("hh:mm a", ((JSONObject)call("sys", "props", null)).getString("timeFormat"));
    // Without the facet, a French context gives "HH:mm", so the format follows the context's
    // language.
    cx = new BasicContext(admin, "fr");
    assertEquals("HH:mm", ((JSONObject)call("sys", "props", null)).getString("timeFormat"));
  }

  @Test
  public void userHomeComesFromTheWebOp() throws Exception
  {
    // Both proxies answer null to every call; only the WebOp's user matters. With no home ord, the
    // guest's userHome is the root "station:|slot:/", not the admin's "/Services".
    cx = new WebOp(proxy(HttpServletRequest.class), proxy(HttpServletResponse.class), null,
      new BUser("guest", BPermissions.all, BOrd.NULL, BOrd.NULL));
    assertEquals("station:|slot:/", ((JSONObject)call("sys", "props", null)).getString("userHome"));
  }

  @Test
  public void lexiconMergesLanguageOverModule() throws Exception
  {
    JSONObject en = (JSONObject)call("sys", "lex", "box");
    assertEquals("The BOX service is not operational.", en.getString("service.notOperational"));
    cx = new BasicContext(admin, "fr");
    JSONObject fr = (JSONObject)call("sys", "lex", "box");
    assertEquals("Le service BOX est arrete.", fr.getString("service.notOperational"));
    // A key the French lexicon does not override falls back to the module's value.
    assertEquals(en.getString("service.fatalFault"), fr.getString("service.fatalFault"));
    // An unknown module is an error, not an empty object.
    assertTrue(error(cx, "sys", "lex", "nomodule").contains("No Lexicon entries detected for module: nomodule"));
  }

  @Test
  public void navFileIsNestedNodes() throws Exception
  {
    // The default user has no nav file, so the reply is JSON null.
    assertEquals(JSONObject.NULL, call("sys", "navFile", null));
    File nav = File.createTempFile("user", ".nav");
    nav.deleteOnExit();
    Files.writeString(nav.toPath(),
      "<node name='home' displayName='Home' description='Start' ord='station:|slot:/' icon='i.png'>"
      + "<node name='svc' ord='station:|slot:/Services'/></node>");
    // The user's last ord points at the temp file, and that becomes the nav file read below.
    cx = new BasicContext(new BUser("nav", BPermissions.all, BOrd.NULL, BOrd.make("file:" + nav.getPath())), null);
    JSONObject root = (JSONObject)call("sys", "navFile", null);
    // Each node maps to n (name), d (display name), e (description), o (ord), i (icon) and k
    // (children). For "svc", the missing displayName falls back to the name, the missing
    // description and icon become "", and a leaf has no k. The root's JSON is the failure message.
    assertTrue(root.toString(), new JSONObject("{'n':'home','d':'Home','e':'Start','o':'station:|slot:/','i':'i.png',"
      + "'k':[{'n':'svc','d':'svc','e':'','o':'station:|slot:/Services','i':''}]}").similar(root));
  }

  @Test
  public void clientErrorsAreLoggedOnlyWhenEnabled() throws Exception
  {
    ArrayList<String> errors = new ArrayList<>();
    // Only error records are kept; other record types passing the same listener are ignored.
    service.registerListener((t, type, user, host, port, data) ->
    {
      if (type == BBoxRecordType.error)
        errors.add(data);
    });
    // With client error logging off, the call still returns null but records nothing.
    assertEquals(JSONObject.NULL, call("sys", "error", "boom"));
    assertTrue(errors.isEmpty());
    service.setLogClientErrors(true);
    assertEquals(JSONObject.NULL, call("sys", "error", "boom"));
    // The body string "boom" arrives as the record's data.
    assertEquals("[boom]", errors.toString());
  }

  @SuppressWarnings("unchecked")
  private <T> T proxy(Class<T> c)
  {
    return (T)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { c }, (p, m, a) -> null);
  }
}
