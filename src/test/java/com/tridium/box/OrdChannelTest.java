/*
 * Tests the ord channel's resolve and cursor keys on a data folder that holds a greeting string
 * and four row components. Each row has a read-only escaped my value string with units facets and
 * a count equal to its index, and only row2's count has precision facets. resolve answers the
 * resolved object under o and, for tables, rows under c; cursor answers a page of rows directly.
 */
package com.tridium.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.util.BUnrestrictedFolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The ord channel. */
public class OrdChannelTest extends BoxTestBase
{
  @Before
  public void data()
  {
    BComponent data = new BUnrestrictedFolder();
    // The data slot carries source facets, which a resolved table shows as its x entry.
    root.add("data", data, 0, BFacets.make("source", BString.make("test")), null);
    data.add("greeting", BString.make("hi"));
    for (int i = 0; i < 4; i++)
    {
      BComponent row = new BComponent();
      // SlotPath.escape turns the space into a legal slot name; the readonly flag and units facets
      // later show as the column's f and x.
      row.add(SlotPath.escape("my value"), BString.make("v" + i), Flags.READONLY,
        BFacets.make("units", BString.make("m")), null);
      // Only row2's count gets facets, so the cursor row for row2 can be checked for precision
      // while its value is 2.
      row.add("count", BInteger.make(i), 0, i == 2 ? BFacets.make("precision", BInteger.make(1)) : null, null);
      data.add("row" + i, row);
    }
  }

  private JSONObject resolve(String ord, JSONObject c) throws Exception
  {
    JSONObject req = new JSONObject().put("o", ord).put("bo", "station:|slot:/");
    // The optional c object carries the paging options, offset of and limit lm.
    return (JSONObject)call("ord", "resolve", c == null ? req : req.put("c", c));
  }

  @Test
  public void resolveGivesValueOrItsString() throws Exception
  {
    JSONObject o = resolve("slot:data/greeting", null).getJSONObject("o");
    assertEquals("baja:String", o.getString("t"));
    assertEquals("hi", o.getString("v"));
    // A result that is not a value, such as the station, comes back as its string form typed
    // baja:String.
    o = resolve("station:", null).getJSONObject("o");
    assertEquals("baja:String", o.getString("t"));
    assertEquals("station:", o.getString("v"));
  }

  @Test
  public void resolveTableGivesColumnsAndRows() throws Exception
  {
    // Offset 1 and limit 2 over four rows leave row1 and row2, whose first cells are v1 and v2.
    JSONObject res = resolve("slot:data|children:my value,count", new JSONObject().put("of", 1).put("lm", 2));
    JSONObject o = res.getJSONObject("o");
    assertEquals("box:BoxTable", o.getString("t"));
    // The table's v is itself a JSON string and must be parsed again to read the request, facets
    // and columns.
    JSONObject table = new JSONObject(o.getString("v"));
    assertEquals("slot:data|children:my value,count", table.getJSONObject("req").getString("o"));
    assertEquals("source=baja$3aString=test", table.getString("x"));
    JSONObject col = table.getJSONArray("cols").getJSONObject(0);
    assertEquals("my value", col.getString("n"));
    assertEquals("baja:String", col.getString("t"));
    assertEquals(Flags.READONLY, col.getInt("f"));
    assertEquals("units=baja$3aString=m", col.getString("x"));
    // The column's display name is the unescaped slot name with its first letter capitalized.
    assertEquals("My value", col.getString("dn"));
    JSONArray rows = res.getJSONArray("c");
    assertEquals(2, rows.length());
    assertEquals("v1", rows.getJSONObject(0).getJSONArray("s").getJSONObject(0).getString("v"));
    assertEquals("v2", rows.getJSONObject(1).getJSONArray("s").getJSONObject(0).getString("v"));
  }

  @Test
  public void resolveCollectionGivesBoxCollection() throws Exception
  {
    JSONObject o = resolve("slot:data|children:", null).getJSONObject("o");
    assertEquals("box:BoxCollection", o.getString("t"));
    assertEquals("slot:data|children:", new JSONObject(o.getString("v")).getJSONObject("req").getString("o"));
  }

  @Test
  public void resolveNeedsReadPermission() throws Exception
  {
    JSONObject req = new JSONObject().put("o", "slot:data").put("bo", "station:|slot:/");
    assertTrue(error(as("nobody", 0), "ord", "resolve", req).contains("PermissionException"));
  }

  @Test
  public void cursorGivesRowsFromOffsetToLimit() throws Exception
  {
    // Offset 2 and limit 5 over four rows leave two, row2 and row3.
    JSONObject req = new JSONObject().put("o", "slot:data|children:my value,count").put("bo", "station:|slot:/")
      .put("of", 2).put("lm", 5);
    JSONArray rows = (JSONArray)call("ord", "cursor", req);
    assertEquals(2, rows.length());
    JSONObject row = rows.getJSONObject(0);
    assertEquals("baja:UnrestrictedFolder", row.getString("t"));
    JSONObject cell = row.getJSONArray("s").getJSONObject(0);
    // The cell name stays in escaped slot form while dn gives the readable name.
    assertEquals("my$20value", cell.getString("n"));
    assertEquals("my value", cell.getString("dn"));
    assertEquals("units=baja$3aString=m", cell.getString("x"));
    JSONObject count = row.getJSONArray("s").getJSONObject(1);
    assertEquals("precision=baja$3aInteger=$31", count.getString("x"));
    assertEquals("2", count.getString("v"));
    // With offset -1 the limit alone bounds the answer, giving three rows.
    assertEquals(3, ((JSONArray)call("ord", "cursor", req.put("of", -1).put("lm", 3))).length());
  }

  @Test
  public void cursorOfComponentsIsUnsupported() throws Exception
  {
    JSONObject req = new JSONObject().put("o", "slot:data|children:").put("bo", "station:|slot:/");
    // A children query without column names resolves to a collection, not a table, and cursor
    // refuses it.
    assertTrue(error(cx, "ord", "cursor", req).contains("Unsupported Query"));
  }
}
