/*
 * Holds a JSON object as a simple value so it can be stored and sent like other values, with the
 * JSON object as its only state. Instances come from make, and decode and decodeFromString also go
 * through make. Because of that, an empty object always yields the shared DEFAULT instance. encode
 * and decode use a length-prefixed UTF-8 form, while encodeToString and decodeFromString use the
 * bare JSON text. Every collection method throws, so callers read the contents through
 * getCollectionData.
 */
package com.tridium.box.coll;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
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

public final class BBoxCollection extends BSimple implements BICollection
{  

  ///////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////

  public static final BBoxCollection DEFAULT = new BBoxCollection(new JSONObject());

  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  public static final BBoxCollection make(JSONObject collData)
  {
     // An empty object maps to the shared DEFAULT, so every decode of "{}" returns that one
     // instance. Any other object is wrapped as given, not copied, so later changes the caller
     // makes to it show through.
     return collData.length() == 0 ? DEFAULT : new BBoxCollection(collData);
  }

  ///////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public boolean equals(Object obj)
  {
   if( obj == null ) return false;
   if( !(obj instanceof BBoxCollection) ) return false;

   // Equality depends only on the wrapped JSON objects, compared through JSONObject.equals.
   return ((BBoxCollection)obj).collData.equals(collData);
  }

  ///////////////////////////////////////////////////////////
  // Encoding
  ///////////////////////////////////////////////////////////

  public void encode(DataOutput out) throws IOException
  {
   // A length and the UTF-8 bytes, as writeUTF holds no more than 65535 bytes.
   byte[] doc = collData.toString().getBytes(StandardCharsets.UTF_8);
   // Example: {"a":1} is written as the int 7 followed by its 7 bytes; decode reads that int to
   // size its buffer.
   out.writeInt(doc.length);
   out.write(doc);
  }

  public BObject decode(DataInput in) throws IOException
  {
   try
   {
      byte[] bytes = new byte[in.readInt()];
      // readFully waits for all of the prefixed byte count and throws EOFException if the stream
      // ends first.
      in.readFully(bytes);
      String doc = new String(bytes, StandardCharsets.UTF_8);
      JSONTokener jst = new JSONTokener(doc);
      JSONObject jsonObj = new JSONObject(jst);
      // Going through make keeps the empty-object case mapped to DEFAULT.
      return make(jsonObj);

   }
   catch (JSONException e)
   {
      // Only the JSON error's message is carried over; the JSONException is not attached as the
      // cause.
      throw new IOException ("json decode failed: " + e.getMessage());
   }
  }

  public String encodeToString() throws IOException
  {
   // Bare JSON text with no length prefix; decodeFromString reads it back.
   return collData.toString();
  }

  public BObject decodeFromString(String str) throws IOException
  {
   try
   {
      JSONTokener jst = new JSONTokener(str);
      JSONObject jsonObj = new JSONObject(jst);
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
   // The display text is empty whatever the data holds.
   return "";
  }

  ///////////////////////////////////////////////////////////
  // ICollection
  ///////////////////////////////////////////////////////////

  public final Cursor cursor() {throw new UnsupportedOperationException();}

  /**
   * As with cursor, the list, table and filter views are not offered; the data is reached only
   * through getCollectionData or the encodings.
   */
  public final BIList toList() throws UnsupportedOperationException {throw new UnsupportedOperationException();}

  public final BITable toTable() throws UnsupportedOperationException {throw new UnsupportedOperationException();}

  public final BICollection filter(IFilter filter) {throw new UnsupportedOperationException();}

  ///////////////////////////////////////////////////////////
  // ListCollection
  ///////////////////////////////////////////////////////////

  // Returns a copy of the data
  public JSONObject getCollectionData() throws Exception
  {
   // names() is null for an object with no keys, which is why the branch below returns a fresh
   // empty object.
   JSONArray names = collData.names();
   if (names == null)
      return new JSONObject();
   String[] arrayNames= new String[names.length()];
   for(int i=0;i<arrayNames.length;++i) arrayNames[i]=names.getString(i);
   // This constructor copies only the listed top-level keys into a new object. Adding or removing
   // keys on the result leaves collData unchanged, but nested objects and arrays are still shared
   // with it.
   JSONObject result = new JSONObject(collData,arrayNames);
   return result;
  }

  ///////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////

  private BBoxCollection() {}
  private BBoxCollection(JSONObject collectionData) { this.collData = collectionData;}

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  private JSONObject collData;

  ///////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBoxCollection.class);
}
