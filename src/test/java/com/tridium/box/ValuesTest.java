/*
 * Sends values through BsonEncoderPlugin.marshal and back through every
 * BsonDecoderPlugin.unmarshal overload, comparing with equivalent. It checks that slots of
 * unloadable types are dropped, while a type from a module that cannot be loaded throws. BBoxTable
 * and BBoxCollection must survive both their string and binary encodings and reject malformed
 * input with IOException. Some simples must be marshalled with an empty display string.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.box.coll.BBoxCollection;
import com.tridium.box.coll.BBoxTable;
import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.util.BUnrestrictedFolder;

import org.json.JSONObject;
import org.junit.Test;

/** Values on the wire. */
public class ValuesTest
{
  /**
   * Mixes a flagged string with facets, a BServerCacheConfig value, a link and a nested folder
   * holding an absolute time, so a single round trip covers several kinds of slot.
   */
  private static BComponent sample()
  {
    BComponent c = new BComponent();
    c.add("name", BString.make("x"), Flags.READONLY, BFacets.make("k", BString.make("v")), null);
    c.add("cfg", BServerCacheConfig.low);
    c.add("link", new BLink(BOrd.make("h:1"), "a", "b", false));
    BComponent kid = new BUnrestrictedFolder();
    kid.add("when", BAbsTime.make(1000));
    c.add("kid", kid);
    return c;
  }

  @Test
  public void valueRoundTrips() throws Exception
  {
    BComponent c = sample();
    String s = BsonEncoderPlugin.marshal(c);
    // The marshalled string is the assertion message, so a failure shows the JSON.
    assertTrue(s, c.equivalent(BsonDecoderPlugin.unmarshal(s)));
    assertTrue(c.equivalent(BsonDecoderPlugin.unmarshal(new JSONObject(s))));
    assertTrue(c.equivalent(BsonDecoderPlugin.unmarshal(s, new BsonDecoderPlugin.BsonTypeResolver())));
    // A null resolver must decode the same as the default one.
    assertTrue(c.equivalent(BsonDecoderPlugin.unmarshal(new JSONObject(s), null)));
  }

  @Test
  public void unknownTypeIsSkipped() throws Exception
  {
    JSONObject doc = new JSONObject(BsonEncoderPlugin.marshal(sample()));
    // Appends a slot entry to the "s" array whose type exists in no registered form. Decoding must
    // drop that slot and keep the rest, such as "name".
    doc.getJSONArray("s").put(new JSONObject().put("nm", "p").put("n", "odd").put("t", "box:Nope"));
    BComponent back = (BComponent)BsonDecoderPlugin.unmarshal(doc);
    assertNull(back.get("odd"));
    assertEquals("x", back.get("name").toString());
    // At top level, an unknown type in the known "baja" module gives null, while a known type
    // decodes normally.
    assertNull(BsonDecoderPlugin.unmarshal("{\"nm\":\"p\",\"t\":\"baja:Nope\"}"));
    assertEquals("x", BsonDecoderPlugin.unmarshal("{\"nm\":\"p\",\"t\":\"baja:String\",\"v\":\"x\",\"o\":{}}")
      .toString());
    try
    {
      // A module that cannot be loaded is not skipped but throws BsonException naming the module.
      BsonDecoderPlugin.unmarshal("{\"nm\":\"p\",\"t\":\"nomodule:Nope\"}");
      fail();
    }
    catch (BsonDecoderPlugin.BsonException e) { assertTrue(e.getMessage().contains("Cannot load module 'nomodule'")); }
  }

  @Test
  public void boxTableAndCollectionEncodeAndDecode() throws Exception
  {
    // Over 65535 bytes, so the binary form does not fit writeUTF.
    JSONObject data = new JSONObject().put("req", new JSONObject().put("o", "slot:" + "x".repeat(70000)));
    // Both simples run through identical checks.
    for (BSimple v : new BSimple[] { BBoxTable.make(data), BBoxCollection.make(data) })
    {
      // Decoding the string form and encoding again must give the same string.
      assertEquals(v.encodeToString(), ((BSimple)v.decodeFromString(v.encodeToString())).encodeToString());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      v.encode(new DataOutputStream(bytes));
      BSimple back = (BSimple)v.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      // Binary decoding must keep the concrete class, not just the text.
      assertEquals(v.getClass(), back.getClass());
      assertEquals(v.encodeToString(), back.encodeToString());
      try
      {
        // "{bad" is malformed JSON and must surface as IOException.
        v.decodeFromString("{bad");
        fail();
      }
      catch (IOException expected) { }
      bytes.reset();
      // A four-byte int 1 followed by the single byte '[' cannot be decoded, and must fail with
      // IOException rather than an unchecked error.
      new DataOutputStream(bytes).writeInt(1);
      bytes.write('[');
      try
      {
        v.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        fail();
      }
      catch (IOException expected) { }
    }
    // The DEFAULT instances carry empty data.
    assertEquals(0, BBoxTable.DEFAULT.getTableData().length());
    assertEquals(0, BBoxCollection.DEFAULT.getCollectionData().length());
  }

  @Test
  public void blackListedSimplesHaveNoDisplay() throws Exception
  {
    // A BRelTime of 5 keeps its value "5" in v but gets an empty display d, unlike a BInteger,
    // whose d is "7".
    JSONObject rel = new JSONObject(BsonEncoderPlugin.marshal(BRelTime.make(5)));
    assertEquals("", rel.getString("d"));
    assertEquals("5", rel.getString("v"));
    assertEquals("7", new JSONObject(BsonEncoderPlugin.marshal(BInteger.make(7))).getString("d"));
    // A component's display is its type spec.
    assertEquals("baja:Component", new JSONObject(BsonEncoderPlugin.marshal(new BComponent())).getString("d"));
  }
}
