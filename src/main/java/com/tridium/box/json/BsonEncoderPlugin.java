package com.tridium.box.json;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Writes a value document as JSON through a JSONWriter. Each element becomes one JSON object whose
 * tag sits under "nm", and its attributes become keys of that same object. Indentation, new lines
 * and comments have no JSON form here, so those calls do nothing.
 */
public final class BsonEncoderPlugin
  implements ValueDocEncoder.IEncoderPlugin
{

//////////////////////////////////////////////////////////////////
// IEncoderPlugin API
//////////////////////////////////////////////////////////////////

  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin encodeDocStart()
    throws IOException
  {
    return this;
  }
  
  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin encodeDocEnd()
    throws IOException
  {
    return this;
  }

  /**
   * Encode the root value.
   */
  public final ValueDocEncoder.IEncoderPlugin encodeDocument(ValueDocEncoder encoder, BValue v)
    throws IOException           
  {
    encoder.encode(v);
    return this;
  }

  /**
   * Encode the start of a new element with the specified tag.
   */
  public final ValueDocEncoder.IEncoderPlugin start(String tag)
    throws IOException
  {
    try
    {
      // Opens an object and writes "nm" before any attribute, so the tag always comes first. Every
      // start must be balanced by end() or endProp(), or the writer's nesting check fails.
      writer.object().key("nm").value(tag);
      return this;
    }
    catch (JSONException e)
    {
      // JSONWriter reports bad nesting or misplaced keys as JSONException. It is wrapped so
      // callers only see the IOException the interface declares.
      throw new BsonIoException(e);
    }
  }
  
  /**
   * Start an array for a key.
   */
  public final ValueDocEncoder.IEncoderPlugin startArray(String key)
    throws IOException
  {
    try
    {
      // A key must come before the array, so this is only valid inside an open object. It is
      // closed by endArray().
      writer.key(key).array();
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
    
  /**
   * End an array.
   */
  public final ValueDocEncoder.IEncoderPlugin endArray()
    throws IOException
  {
    try
    {
      writer.endArray();
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  /**
   * Encode the end of an element.
   */
  public final ValueDocEncoder.IEncoderPlugin end()
    throws IOException
  {
    try
    {
      writer.endObject();
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
    
  /**
   * Encode the end of an element; the tag is ignored.
   */
  public final ValueDocEncoder.IEncoderPlugin end(String tag)
    throws IOException
  {
    return end();
  }
            
  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin endAttr()
    throws IOException
  {
    return this;
  }

  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin newLine()
    throws IOException
  {
    return this;
  }
  
  /**
   * Encode the end of a property.
   */
  public final ValueDocEncoder.IEncoderPlugin endProp()
    throws IOException
  {
    try
    {
      // A property closes the same way as an element, with one endObject.
      writer.endObject();
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }  
  }
  
  /**
   * Encode a key.
   */
  public final ValueDocEncoder.IEncoderPlugin key(String key)
    throws IOException
  {
    try
    {
      // Must be followed by exactly one value, array or object before the next key, or JSONWriter
      // throws.
      writer.key(key);
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  /**
   * Encode an attribute with the specified name/value.
   */
  public final ValueDocEncoder.IEncoderPlugin attr(String name, boolean v)
    throws IOException
  {
    // Booleans are written as JSON strings, not literals: true becomes "true".
    attr(name, String.valueOf(v));
    return this;
  }
  
  /**
   * Encode an attribute with the specified name/value.
   */
  public final ValueDocEncoder.IEncoderPlugin attr(String name, double v)
    throws IOException
  {
    // Doubles are written as strings too: 1.5 becomes "1.5".
    attr(name, String.valueOf(v));
    return this;
  }
  
  /**
   * Encode an attribute with the specified name/value.
   */
  public final ValueDocEncoder.IEncoderPlugin attr(String name, String v)
    throws IOException
  {
    try
    {
      writer.key(name).value(v);
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  /**
   * Encode an attribute with the specified name/value.
   */
  public final ValueDocEncoder.IEncoderPlugin attrSafe(String name, String v)
    throws IOException
  {
    // Behaves the same as attr, since JSONWriter quotes and escapes every string value it writes.
    return attr(name, v);
  }
  
  /**
   * Encode a string value.
   */
  public final ValueDocEncoder.IEncoderPlugin value(String v)
    throws IOException
  {
    try
    {
      writer.value(v);
      return this;
    }
    catch (JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
    
  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin comment(String s)
    throws IOException
  {
    return this;
  }

  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin incrementIndent()
    throws IOException
  {
    return this;
  }

  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin decrementIndent()
    throws IOException
  {
    return this;
  }
    
  /**
   * No-op.
   */
  public final ValueDocEncoder.IEncoderPlugin indent()
    throws IOException
  {
    return this;
  }

  /**
   * Return "-1".
   */
  public final int getIndent()
  {
    // -1 means no indentation level is tracked.
    return -1;
  }
  
  /**
   * Encode the type attribute.
   */
  public final ValueDocEncoder.IEncoderPlugin encodeType(Type t)
    throws IOException
  {
    // The type goes under "t" in its string form, for example "baja:String".
    attr("t", t.toString());
    return this;
  }
  
  /**
   * Flush buffers and streams.
   */
  public final void flush()
    throws IOException
  {
    // Both streams stay null when the plugin wraps a JSONWriter, so flush and close then leave the
    // writer's own stream untouched.
    if (outw != null) outw.flush();
    if (out != null) out.flush();
  }
  
  /**
   * Close plugin and underlying streams.
   */
  public final void close()
    throws IOException
  {
    // Flushing before closing pushes buffered characters out first.
    flush();
    if (outw != null) outw.close();
    if (out != null) out.close();
  }
  
  /**
   * Gzip is never used; always returns false.
   */
  public final boolean isZipped() 
  { 
    return false;
  }
  
  /**
   * Not supported.
   */
  public final void setZipped(boolean zipped)
    throws IOException 
  { 
    // Zipping cannot be enabled; isZipped always reports false.
    throw new UnsupportedOperationException();
  }

//////////////////////////////////////////////////////////////////
// Marshal
//////////////////////////////////////////////////////////////////

  /**
   * Marshal the root value to a String buffer.
   */
  public static final String marshal(BValue root)
    throws IOException
  {
    // The whole document is built in memory. close() must run before toByteArray, or characters
    // still held by the writer are missing from the result. The bytes are decoded as UTF-8, the
    // charset the OutputStreamWriter uses.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder enc = new DisplayEncoder(new BsonEncoderPlugin(out));
    enc.encode(root);
    enc.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }    

  /**
   * Marshal the root value to a String buffer with the specified context.
   */
  public static final String marshal(BValue root, Context cx)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder enc = new DisplayEncoder(new BsonEncoderPlugin(out), cx);
    enc.encode(root);
    enc.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }    
  
//////////////////////////////////////////////////////////////////
// Display Encoder
//////////////////////////////////////////////////////////////////
  
  /**
   * Display encoder sets up comments and transients
   * plus display info for types and values.
   */
  public static final class DisplayEncoder
    extends ValueDocEncoder
  {
    /**
     * Comments are left out and transient slots are kept in the output.
     */
    public DisplayEncoder(ValueDocEncoder.IEncoderPlugin plugin)
      throws IOException
    {
      super(plugin);
      setEncodeComments(false);
      setEncodeTransients(true);
    }
    
    public DisplayEncoder(ValueDocEncoder.IEncoderPlugin plugin, Context cx)
      throws IOException
    {
      super(plugin, cx);
      setEncodeComments(false);
      setEncodeTransients(true);
    }
    
    /**
     * Add the attribute <code>dn="<i>displayName</i>"</code>.
     */
    protected final void encodingSlot(BComplex parent, Slot slot)
      throws IOException
    {
      encodingSlotBson(this, parent, slot);
    }
    
    /**
     * Encode the value's display formatted string.  If value is
     * an action or topic, then also encode its parameter, return
     * or event types.
     */
    protected final void encodingValue(BValue value, Context cx)
      throws IOException
    {
      encodingValueBson(this, value, cx);
    }
    
    /**
     * Return if type should be blacklisted from encoding the
     * display attribute.
     */
    public final boolean isTypeBlackListed(Type t)
    {
      return BlackListedTypes.isTypeBlackListed(t);
    }
  }
  
///////////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////////  

  public static final void encodingSlotBson(ValueDocEncoder encoder, BComplex parent, Slot slot)
  throws IOException
  {
    encoder.getPlugin().attr("dn", getSlotDisplayName(parent, slot, encoder.getContext()));
  }

  public static final String getSlotDisplayName(BComplex parent, Slot s, Context cx)
  {
    if (!s.isDynamic())
    {
      return s.getDefaultDisplayName(cx);
    }

    // Precondition: a dynamic slot reaching here must be a Property, or this cast throws
    // ClassCastException. A mix-in reports its own name in the parent; anything else falls back to
    // the default name.
    BValue v = parent.get((Property)s);
    if (v instanceof BIMixIn)
    {
      return ((BIMixIn)v).getDisplayNameInParent(cx);
    }

    return s.getDefaultDisplayName(cx);
  }

  public static final void encodingValueBson(ValueDocEncoder encoder, BValue value, Context cx)
    throws IOException
  {
    // A blacklisted type still gets a "d" key, holding an empty string, so "d" is always present.
    encoder.getPlugin().attr("d", encoder.isTypeBlackListed(value.getType()) ? "" : value.toString(cx));
    if (value.getType().is(BAction.TYPE))
    {                                              
      // The type check above guarantees this cast succeeds.
      BAction action = (BAction)value;
      encodeActionBson(encoder, action.getParameterType(), action.getParameterDefault(), action.getReturnType());
    }
    if (value.getType().is(BTopic.TYPE))
    {                                              
      BTopic topic = (BTopic)value;
      encodeTopicBson(encoder, topic.getEventType());
    }
  }

  /**
   * Writes "apt", "apd" and "art", each only when it is non-null. "apd" is a whole encoded value
   * under its key, not a string attribute.
   */
  public static final void encodeActionBson(ValueDocEncoder encoder, Type apt, BValue apd, Type art)
    throws IOException
  {
    ValueDocEncoder.IEncoderPlugin plugin = encoder.getPlugin();
    if (apt!=null) plugin.attr("apt", apt.toString());
    if (apd!=null) 
    {
      encoder.key("apd");
      encoder.encode(apd);
    }
    if (art!=null) encoder.attr("art", art.toString());
  }

  public static final void encodeTopicBson(ValueDocEncoder encoder, Type tet)
    throws IOException
  {
    // "tet" is left out when the topic has no event type.
    if (tet!=null) encoder.attr("tet", tet.toString());
  }
  
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /** Constructor wrapping a java.io.File */
  public BsonEncoderPlugin(File f)
    throws IOException
  {
    // The file stream opened here is owned by the plugin and released by close().
    this(new FileOutputStream(f));
  }
    
  /** Constructor wrapping a java.io.OutputStream */     
  public BsonEncoderPlugin(OutputStream out)
    throws IOException
  {
    this.out  = new BufferedOutputStream(out);
    this.outw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    this.writer = new JSONWriter(this.outw);
  }
  
  /**
   * Constructor wrapping a JSONWriter.
   */
  public BsonEncoderPlugin(JSONWriter w) 
    throws IOException
  {
    // out and outw stay null in this case, so the caller keeps ownership of the writer's stream.
    this.writer  = w;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private JSONWriter writer;  
  private OutputStream out;
  private OutputStreamWriter outw;

  /**
   * IOException that keeps the JSON failure's message and chains it as the cause.
   */
  private static class BsonIoException
  extends IOException
  {
    private BsonIoException(JSONException cause)
    {
      super(cause.getMessage());
      initCause(cause);
    }
  }
}
