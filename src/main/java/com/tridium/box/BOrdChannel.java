package com.tridium.box;

import com.tridium.box.coll.BBoxCollection;
import com.tridium.box.coll.BBoxTable;
import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BUnrestrictedFolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BOrdChannel is responsible for handling all requests to extract
 * the resolved contents of an {@link javax.baja.naming.BOrd}.
 *
 */
public final class BOrdChannel
  extends BBoxChannel
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  /**
   * Instance Constructor.
   */
  public BOrdChannel()
  {
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  /**
   * Get the Baja <i>Class</i> object that represents the
   * BOrdChannel type.
   */
  @Override
  public Type getType() { return TYPE; }

  /*
   BoxChannel Implementation
   */
  public final String getChannelName()
  {
    // This name is the channel's identifier for dispatch; keep it unique among channels.
    return CHANNEL_NAME;
  }

  /**
   * Keys are compared by reference, so a key matches only if the caller passes the interned
   * string. String literals such as these constants are interned. An unknown key returns false and
   * nothing is written.
   */
  @Override
  public final boolean service(final String key, final Object payload, final BoxWriter writer, final Context cx)
    throws Exception
  {
    boolean processed = false;
    if (KEY_RESOLVE == key)
    {
      resolve((JSONObject) payload, writer, cx);
      processed = true;
    }
    else if (KEY_CURSOR == key)
    {
      cursor((JSONObject) payload, writer, cx);
      processed = true;
    }
    return processed;
  }

  /**
   * This will perform an ORD resolve and return the results (along with optional collection meta-data).
   * Results that are not values are returned as their string representation.
   */
  private final void resolve(final JSONObject req,
                             final BoxWriter writer, final Context cx)
    throws Exception
  {
    // This throws PermissionException if either the bound ORD or the target ORD cannot be read.
    BObject result = resolveOrd(req, cx);
    Object toEncode = null;
    if (result instanceof BICollection)
    {
      try
      {
        // When toTable fails, result stays the original collection and is handled by the plain
        // collection branch below.
        result = (BObject) ((BICollection) result).toTable();
      }
      catch (Throwable t)
      {
        // If the Collection does not implement toTable it is encoded as a plain collection.
      }
    }

    // If it is a Table we're going to create a BBoxTable instead.
    if (result instanceof BITable)
    {
      // The table metadata echoes the request, so the client can rerun the same ORD when it
      // cursors the table.
      JSONObject jo = new JSONObject();
      jo.put(KEY_REQUEST, req);

      BITable table = (BITable) result;
      if (table.getTableFacets() != null)
      {
        // This uses KEY_FACETS at the table level. The same "x" key is reused per column inside
        // each column object.
        jo.put(KEY_FACETS, table.getTableFacets().encodeToString());
      }
      JSONArray jcols = new JSONArray();
      Column[] cols = table.getColumns().list();
      for (int i = 0; i < cols.length; i++)
      {
        JSONObject jcol = new JSONObject();
        jcol.put(KEY_COL_NAME, cols[i].getName());
        jcol.put(KEY_COL_TYPE, cols[i].getType().toString());
        jcol.put(KEY_COL_FLAGS, cols[i].getFlags());
        jcol.put(KEY_COL_FACETS, cols[i].getFacets().encodeToString());
        // The display name goes through BFormat with a null target, so it is formatted without
        // reference to any object.
        jcol.put(KEY_COL_DISPNAME, BFormat.make(cols[i].getDisplayName(cx)).format(null));
        jcols.put(jcol);
      }
      jo.put(KEY_COL_COLS, jcols);
      toEncode = BBoxTable.make(jo);
    }
    else if (result instanceof BICollection)
    {
      JSONObject jo = new JSONObject();
      jo.put(KEY_REQUEST, req);
      toEncode = BBoxCollection.make(jo);
    }

///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

    if (toEncode == null)
    {
      // Non-values are sent as their display string, so the marshal cast below always receives a
      // BValue.
      if (!result.isValue())
      {
        // Not a value, so send its string representation.
        toEncode = BString.make(result.toString(cx));
      }
      else
      {
        toEncode = result;
      }
    }

    // Start the response
    writer.object();

    // Now we have something to send across the wire.
    // We are sending this as a serialized baja object
    writer.key(KEY_RESULT).value(
      new BoxString(BsonEncoderPlugin.marshal((BValue) toEncode, new AllPermissionsContext(cx))));

    // If we resolved a collection and the client asked for cursor style returns, do that here.
    if (req.has(KEY_COLLECTION) && (result instanceof BICollection))
    {
      // Rows are written inline under "c" using the same offset and limit rules as a separate
      // cursor request.
      writer.key(KEY_COLLECTION);
      // We set the result to the Collection.
      cursor((BICollection) result, (JSONObject) req.get(KEY_COLLECTION), writer, cx);
    }
    writer.endObject();
  }

  private final void cursor(final JSONObject jo, final BoxWriter writer, final Context cx)
    throws Exception
  {
    // We are forcing a collection here as a cursor makes no sense in any other context.
    final BObject res = resolveOrd(jo, cx);

    // A target that is not a BICollection fails here with a ClassCastException before any output
    // is written.
    cursor((BICollection) res, jo, writer, cx);
  }

  private final void cursor(final BICollection res, final JSONObject jo, final BoxWriter writer, final Context cx)
    throws Exception
  {
    writer.array();
    ValueDocEncoder encoder = new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(writer),
      new AllPermissionsContext(cx));

    // The counter starts at -1 so that the first row has index 0.
    int objectcounter = -1;
    int offset = -1;
    int limit = -1;
    if (jo.has(KEY_COLLECTION_OFFSET))
    {
      offset = jo.getInt(KEY_COLLECTION_OFFSET);
    }
    if (jo.has(KEY_COLLECTION_LIMIT))
    {
      limit = jo.getInt(KEY_COLLECTION_LIMIT);
    }
    if ((offset > -1) && (limit > -1))
    {
      // When both are given, limit becomes an exclusive end index. For example, of=10 and lm=5
      // give limit 15, which emits rows 10 to 14. With no offset, limit counts rows from the
      // start, and lm=0 emits nothing.
      limit = limit + offset;

    }
    if (res instanceof BITable)
    {
      BITable bitable = (BITable) res;
      TableCursor cursor = (TableCursor) bitable.cursor();
      Column[] columns = bitable.getColumns().list();
      while (cursor.next())
      {
        // Counter needs to be incremented every time.
        objectcounter++;

        // Check to see if we need to continue and we are past the offset.
        if ((offset > -1) && (objectcounter < offset))
        {
          continue;
        }
        // We are past the offset and now check if we are beyond the limit.
        if ((limit > -1) && (objectcounter == limit))
        {
          // The == test works because the counter rises by one on each row and rows before the
          // offset never reach this point.
          break;
        }

        BComponent row = new BUnrestrictedFolder();
        for (int c = 0; c < columns.length; c++)
        {
          BObject o = cursor.get(columns[c]);
          if (!o.isValue())
          {
            // Not a value, so use its string representation.
            o = BString.make(o.toString(cx));
          }
          // Column names are escaped to make legal slot names. Cell facets are merged with the
          // column's facets. Values are copied so the row does not take over the cursor's object.
          row.add(SlotPath.escape(columns[c].getName()),
            o.asValue().newCopy(true), 0,
            BFacets.make(columns[c].getFacets(), cursor.getFacets(columns[c])), null);
        }
        encoder.encode(row);
      }
    }
    else
    {
      Cursor cursor = res.cursor();
      while (cursor.next())
      {
        // Counter needs to be incremented every time.
        objectcounter++;

        // Check to see if we need to continue and we are past the offset.
        if ((offset > -1) && (objectcounter < offset))
        {
          continue;
        }
        // We are past the offset and now check if we are beyond the limit.
        if ((limit > -1) && (objectcounter == limit))
        {
          break;
        }

        BObject o = cursor.get();
        if (!o.isValue())
        {
          // Not a value, so use its string representation.
          o = BString.make(o.toString(cx));
        }
        if (o.isComponent())
        {
          // Non-values were already turned into strings, so only component values reach this
          // branch.
          throw new Exception("Unsupported Query");
        }
        else
        {
          encoder.encode(o.asValue());
        }

      }

    }
    // The array is closed in the writer before the encoder is closed.
    writer.endArray();
    encoder.close();
  }

  private final BObject resolveOrd(final JSONObject jo, final Context cx)
    throws JSONException
  {
    // The ORD is normalized before use and before logging.
    final BOrd ord = BOrd.make(jo.getString(KEY_ORD)).normalize();
    if (log.isTraceOn())
    {
      log.trace("Attempting to resolve ORD: " + ord);
    }

    // The ORD the request is resolved against.
    final BOrd boundOrd = BOrd.make(jo.getString(KEY_BOUNDORD));
    // A null base means the bound ORD is resolved as absolute.
    final OrdTarget bt = boundOrd.resolve(null, cx);
    if (!bt.canRead())
    {
      throw new PermissionException(boundOrd.toString());
    }

    // The requested ORD is resolved relative to the bound object, and each step needs read
    // permission.
    final OrdTarget ot = ord.resolve(bt.get(), cx);
    if (!ot.canRead())
    {
      throw new PermissionException(ord.toString());
    }
    return ot.get();
  }

  private static final String CHANNEL_NAME = "ord";
  /**
   * The key in the Request JSON Object that indicates a cursor return
   * is expected.
   */
  private static final String KEY_COLLECTION = "c";
  private static final String KEY_COLLECTION_OFFSET = "of";
  private static final String KEY_COLLECTION_LIMIT = "lm";
  private static final String KEY_RESOLVE = "resolve";
  private static final String KEY_CURSOR = "cursor";
  /**
   * The key in the Request JSON Object containing the ORD to resolve.
   */
  private static final String KEY_ORD = "o";
  /**
   * The key in the Request JSON Object indicating the origin of the starting point for resolution.
   */
  private static final String KEY_BOUNDORD = "bo";
  /**
   * The key in the Response Object for the encoded and serialized result.
   */
  private static final String KEY_RESULT = "o";
  /**
   * The key in the Response JSON Object for the original request.
   */
  private static final String KEY_REQUEST = "req";
  /**
   * The key in the Response JSON Object for the column names.
   */
  private static final String KEY_COL_NAME = "n";
  /**
   * The key in the Response JSON Object for the column types.
   */
  private static final String KEY_COL_TYPE = "t";
  /**
   * The key in the Response JSON Object for the column flags.
   */
  private static final String KEY_COL_FLAGS = "f";
  /**
   * The key in the Response JSON Object for the column facets.
   */
  private static final String KEY_COL_FACETS = "x";
  /**
   * The key in the Response JSON Object for the display names.
   */
  private static final String KEY_COL_DISPNAME = "dn";
  /**
   * The key in the Response JSON Object for the columns.
   */
  private static final String KEY_COL_COLS = "cols";
  /**
   * This uses the same "x" as KEY_COL_FACETS. One sits on the table object and the other inside
   * each column object.
   */
  private static final String KEY_FACETS = "x";
  public static final Type TYPE = Sys.loadType(BOrdChannel.class);
  private static final Log log = Log.getLog("box.ord");
}
