/*
 * Wraps a JSON object as a simple value that claims the table interface, with the JSON object as
 * its only state. make is the single entry point, and the decode paths use it too, so an empty
 * object always becomes the shared DEFAULT. Two forms are written: a byte stream of an int length
 * followed by that many UTF-8 bytes, and the bare JSON text. Every list and table accessor throws
 * UnsupportedOperationException, so the contents can only be read through getTableData or the
 * encodings.
 */
package com.tridium.box.coll;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BBoxTable extends BSimple implements BITable
{  

  ///////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////

  public static final BBoxTable DEFAULT = new BBoxTable(new JSONObject());

  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  public static final BBoxTable make(JSONObject tableData)
  {
     // Any non-empty object is kept by reference rather than copied, so edits the caller makes to
     // it afterwards change this value too.
     return tableData.length() == 0 ? DEFAULT : new BBoxTable(tableData);
  }

  ///////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public boolean equals(Object obj)
  {
   if( obj == null ) return false;
   if( !(obj instanceof BBoxTable) ) return false;

   // Two tables are equal exactly when their JSON objects are, by JSONObject.equals; the type
   // check above rejects other values, including a BBoxCollection holding the same JSON.
   return ((BBoxTable)obj).tableData.equals(tableData);
  }

  ///////////////////////////////////////////////////////////
  // Encoding
  ///////////////////////////////////////////////////////////

  public void encode(DataOutput out) throws IOException
  {
   // A length and the UTF-8 bytes, as writeUTF holds no more than 65535 bytes.
   byte[] doc = tableData.toString().getBytes(StandardCharsets.UTF_8);
   // The length is a byte count, not a character count. For example, {"k":"é"} is 9 characters but
   // 10 UTF-8 bytes, so 10 is written.
   out.writeInt(doc.length);
   out.write(doc);
  }

  public BObject decode(DataInput in) throws IOException
  {
   try
   {
      // The int written by encode sizes the buffer, so reads must follow the same order as encode:
      // length first, then bytes.
      byte[] bytes = new byte[in.readInt()];
      // readFully throws EOFException if the stream holds fewer bytes than the prefix promised.
      in.readFully(bytes);
      String doc = new String(bytes, StandardCharsets.UTF_8);
      JSONTokener jst = new JSONTokener(doc);
      JSONObject jsonObj = new JSONObject(jst);
      // make turns a decoded "{}" back into DEFAULT rather than building a new instance.
      return make(jsonObj);

   }
   catch (JSONException e)
   {
      // Malformed JSON is reported as an IOException carrying just the parser's message text.
      throw new IOException ("json decode failed: " + e.getMessage());
   }
  }

  public String encodeToString() throws IOException
  {
   // Bare JSON text with no length prefix, the form that decodeFromString expects.
   return tableData.toString();
  }

  public BObject decodeFromString(String str) throws IOException
  {
   try
   {
      JSONTokener jst = new JSONTokener(str);
      JSONObject jsonObj = new JSONObject(jst);
      // Decoding from text goes through the same make rule as decoding from bytes.
      return make(jsonObj);
   }
   catch (JSONException e)
   {
      throw new IOException ("json decode failed: " + e.getMessage());
   }
  }

  ///////////////////////////////////////////////////////////
  // Overriding
  ///////////////////////////////////////////////////////////

  public String toString(Context ctx)
  {
   // The display text is empty regardless of the table's contents.
   return "";
  }

  ///////////////////////////////////////////////////////////
  // IList
  ///////////////////////////////////////////////////////////

  public final int size() { throw new UnsupportedOperationException();}

  /**
   * size, both list forms and get all throw, so code that walks a table by index cannot be used
   * with this type.
   */
  public final BObject[] list() { throw new UnsupportedOperationException();}

  public final BObject[] list(BObject[] buffer) { throw new UnsupportedOperationException();}

  public final BObject get(int i)  { throw new UnsupportedOperationException();}

  public final Cursor cursor() { throw new UnsupportedOperationException();}

  public final BIList toList() throws UnsupportedOperationException {throw new UnsupportedOperationException();}

  public final BITable toTable() throws UnsupportedOperationException {throw new UnsupportedOperationException();}

  public final BICollection filter(IFilter filter) {throw new UnsupportedOperationException();}


  //////////////////////////////////////////////////////////////////
  // ITable
  ///////////////////////////////////////////////////////////

  public final ColumnList getColumns() { throw new UnsupportedOperationException(); }

  /**
   * Every per-cell accessor from here on throws before the row or column is looked at, so even a
   * row of zero fails.
   */
  public final BObject get(int i, Column  col) { throw new UnsupportedOperationException();  }

  public final String getString(int row, Column col) {throw new UnsupportedOperationException();}

  public final float getFloat(int row, Column col) {throw new UnsupportedOperationException();}

  public final double getDouble(int row, Column col) {throw new UnsupportedOperationException();}

  public final int getInt(int row, Column col) {throw new UnsupportedOperationException();}

  public final long getLong(int row, Column col) {throw new UnsupportedOperationException();}

  public final boolean getBoolean(int row, Column col) {throw new UnsupportedOperationException();}

  public final int getFlags(int row, Column col) {throw new UnsupportedOperationException();}

  public final BFacets getFacets(int row, Column col) {throw new UnsupportedOperationException();}

  /**
   * Table facets are not offered either; any metadata lives only inside the JSON.
   */
  public final BFacets getTableFacets() {throw new UnsupportedOperationException();}




  ///////////////////////////////////////////////////////////
  // TableCollection
  ///////////////////////////////////////////////////////////

  // Returns a copy of the data
  public JSONObject getTableData() throws Exception
  {
   // names() is null when there are no keys, so an empty table returns a new empty object.
   JSONArray names = tableData.names();
   if (names == null)
      return new JSONObject();
   String[] arrayNames= new String[names.length()];
   for(int i=0;i<arrayNames.length;++i) arrayNames[i]=names.getString(i);
   // Only the top-level key set is copied: putting or removing keys on the result leaves tableData
   // alone, but nested JSON objects and arrays are shared.
   JSONObject result = new JSONObject(tableData,arrayNames);
   return result;
  }

  ///////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////

  private BBoxTable() {}
  /**
   * Stores the reference it is given, with no copy.
   */
  private BBoxTable(JSONObject obj) { this.tableData =obj;}

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  private JSONObject tableData;

  ///////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBoxTable.class);
}
