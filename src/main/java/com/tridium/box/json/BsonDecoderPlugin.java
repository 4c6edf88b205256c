package com.tridium.box.json;

import com.tridium.sys.Nre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocDecoder.IDecoderPlugin;
import javax.baja.io.ValueDocDecoder.IElement;
import javax.baja.io.ValueDocDecoder.ITypeResolver;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON Decoder plugin for ValueDocDecoder.
 */
public final class BsonDecoderPlugin
implements IDecoderPlugin
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

   /**
    * Constructor which reads JSON from an InputStream.
    */
   public BsonDecoderPlugin(InputStream in)
      throws Exception
   {
      initFields();

      JSONTokener jst = new JSONTokener(new InputStreamReader(new BufferedInputStream(in), StandardCharsets.UTF_8));
      JSONObject jsonObj = new JSONObject(jst);
      add(jsonObj, 0);
   }

   /**
    * Construct the decoder from a JSON object directly
    */
   public BsonDecoderPlugin(JSONObject jsonObj)
      throws Exception
   {
      initFields();
      add(jsonObj, 0);
   }

   /**
    * Initialize all member fields.
    */
   private void initFields()
   {
      this.elems        = new Array(BsonElement.class);
      this.index        = -1;
      this.typeResolver = new BsonTypeResolver();
      this.log          = defaultLog;
   }

   /**
    * Recursively add all JSON elements.
    */
   private void add(JSONObject jsonObj, int depth)
      throws Exception
   {
      BsonElement elem = new BsonElement(jsonObj,depth);
      this.elems.add(elem);
      depth++;

      /*
       * Descend into nested objects and arrays of objects.
       */
      for(Iterator ii = jsonObj.keys(); ii.hasNext(); ) {
         String key   = ii.next().toString();
         Object obj = jsonObj.get(key);

         if ( obj instanceof JSONObject )
            add( (JSONObject)obj, depth );
         // Array of JSONObject
         else if ( obj instanceof JSONArray ) {
            JSONArray fldList = (JSONArray)obj;
            for (int i=0; i<fldList.length(); i++) {
               Object fld = fldList.get(i);
               if ( fld instanceof JSONObject )
                  add((JSONObject)fld, depth);
            }
         }
      }

      // add an element for the end
      BsonElement e = (BsonElement)elem.copy();
      e.end = true;
      this.elems.add(e);
   }


///////////////////////////////////////////////////////////////////////////
// Parsing
///////////////////////////////////////////////////////////////////////////

   /**
    * Return an empty string... no encoding associated with this document.
    */
   public String getEncoding() throws IOException
   {
      return "";
   }

   /**
    * Does not do any zipping.
    */
   public boolean isZipped() throws IOException
   {
      return false;
   }

   /**
    * Advance to the next element and return it.
    * 
    * @see #parse(boolean)
    */
   public IElement parse() throws Exception
   {
      return parse(true);
   }

   /**
    * Advance to the next element and return it; throws if it
    * is not an element start.
    */
   public IElement parse(boolean unzip) throws Exception
   {
      if (next() != 1) { // element start
         if ( unzip ) close();
         throw err("Expecting element start");
      }
      return parseCurrent(unzip);
   }

   /**
    * Parse the current element.  This does not close the stream.
    * 
    * @see #parse
    */
   public IElement parseCurrent() throws Exception
   {
      return parseCurrent(false);
   }

   /** 
    * Parse the current element.
    * 
    * @see #parseCurrent()
    */
   public IElement parseCurrent(boolean close) throws Exception
   {
      return elem(); // no processing necessary here
   }
   
   /**
    * Advance the element index until the next start or
    * end element.  Return type() function to query the
    * type returned.  Returns -1 if no more elements.
    */
   public int next() throws Exception
   {
      if (this.index >= this.elems.size ())
         return -1;
      this.index++;
      return type();
   }
   
   /**
    * Return the current IElement within the linear array or
    * return null if there is no current element.
    */
   public IElement elem()
   {
      if (this.index >= this.elems.size ())
         return null;

      // it's possible next() has not been called yet
      if (this.index < 0)
         return null;

      return (IElement)this.elems.get(this.index);
   } 

   /**
    * Skip to the end element at the current depth.
    */
   public void skip() throws Exception
   {
      skip(depth());
   }
   
   /**
    * Skip up to the close element at the specified depth.
    */
   public void skip(int depth) throws Exception
   {
      while (true)
      {
         if (type() == 2 && depth() == depth) // element end
            return;
         next();
         if (type() == -1)
            throw new EOFException();
      }
   }   

   /**
    * The current node type: 1 for an element start, 2 for
    * an element end.  Returns -1 if not valid.
    */
   public int type()
   {
      if (this.index >= this.elems.size ())
         return -1;
      if (elem() != null) {
         if ( ((BsonElement)elem()).isEnd() )
            return 2;
         return 1;
      }
      return -1;
   }

   /** 
    * The current line number, or -1 if not valid.
    */
   public int line()
   {
      return -1;
   }

   /**
    * Return column number, or -1 if not valid.
    */
   public int column ()
   {
      return -1;
   }

   /**
    * The current depth of the node.
    */
   public int depth()
   {
      if (this.index < 0)
         return 0;
      if (this.index >= this.elems.size ())
         return 0;
      return ((BsonElement)this.elems.get(this.index)).depth;
   }
   
   /**
    * Does not do anything.
    */
   public void close()
   {
      // No open resources
   }


///////////////////////////////////////////////////////////////////////////
// ITypeResolver
///////////////////////////////////////////////////////////////////////////

   /**
    * BsonTypeResolver handles type resolution for Bson elements.
    */
   public static class BsonTypeResolver
      implements ITypeResolver
   {
      /**
       * Load the module with the specified name. If it cannot be
       * loaded then raise an error on the decoder.
       */
      @Override
      public BModule loadModule(ValueDocDecoder vdd, BComplex parent, String bmoduleId, String typeName, String property)
      {
         try
         {
            return Nre.moduleManager.loadModule(typeName).bmodule();
         }
         catch (ModuleException e)
         {
            throw vdd.err("Cannot load module '" + property + '\'', e);
         }
         catch (Exception e)
         {
            throw vdd.err("Invalid Type '" + property + '\'');
         }
      }

      /**
       * Create an instance of the specified type. If the type is invalid
       * then raise an error on the decoder.
       */
      @Override
      public BValue newInstance(ValueDocDecoder vdd, BComplex parent, String bmoduleId, Property prop, String typeName)
      {
         if (typeName == null)
         {
            if (prop != null)
               return prop.getDefaultValue();
            vdd.warningAndSkip("Missing frozen property: " + bmoduleId);
            return null;
         }
         try
         {
            return (BValue)Sys.getType(typeName).getInstance();
         }
         catch (TypeNotFoundException e)
         {
            vdd.warningAndSkip("Type \"" + e.getMessage() + "\" not found: " + bmoduleId);
            return null;
         }
         catch (Throwable e)
         {
            throw vdd.err("Cannot instantiate type '" + typeName + '\'', e);
         }
      }
   }

///////////////////////////////////////////////////////////////////////////
// BsonElement
///////////////////////////////////////////////////////////////////////////

   /**
    * BsonElement implements IDecoder.IElement.
    */
   public static final class BsonElement
      implements IElement
   {
      private BsonElement(JSONObject obj, int depth)
      {
         initFields();

         this.obj   = obj;
         this.depth = depth;
         this.keys  = JSONObject.getNames(obj);
         if (this.keys == null)
            this.keys = new String[0];
         for(int i=0; i<this.keys.length; ++i)
         this.keys[i] = this.keys[i].intern();
      }

      public String name()
      {
         try {
            return obj.getString("nm");
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      } 

      /**
       * Get the string value of a key.
       */
      public String get(String key)
      {
         try {
            return this.obj.getString(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }

      public String get(String key, String def)
      {
         try {
            if (! this.obj.has(key) )
               return def;
            return this.obj.getString(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }
      
      public int geti(String key)
      {
         try {
            return this.obj.getInt(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }


      public int geti(String key, int def)
      {
         try {
            if (! this.obj.has(key) )
               return def;
            return this.obj.getInt(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }

      public double getd(String key)
      {
         try {
            return this.obj.getDouble(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }


      public double getd(String key, double def)
      {
         try {
            if (!this.obj.has(key))
               return def;
            return this.obj.getDouble(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }

      public float getf(String key)
      {
         return (float)getd(key);
      }

      public float getf(String key, float def)
      {
         return (float)getd(key, def);
      }

      public long getl(String key)
      {
         try {
            return this.obj.getLong(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }

      public long getl(String key, long def)
      {
         try {
            if (!this.obj.has(key))
               return def;
            return this.obj.getLong(key);
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      }

      /**
       * Return the number of attributes on the element.
       */
      public int attrSize ()
      {
         return this.keys.length;
      }
      
      /**
       * Return the attribute name at the given index.
       */
      public String attrName (int i)
      {
         return this.keys[i];
      }
      
      /**
       * Return value for the attribute at the given index.
       */
      public String attrValue (int i)
      {
         try {
            return this.obj.getString(keys[i]);
            
         }
         catch(JSONException e)
         {
            throw new BsonException (e);
         }
      } 

      /**
       * Return a new atomic copy of the element.  This
       * is used to temporarily store an element without
       * worrying about the internal state of it being
       * modified by the Decoder.
       */
      public IElement copy () { return new BsonElement(this.obj,this.depth); }

      /** 
       * Create a pretty printed version of the JSON.
       */
      public String toString() 
      { 
         try
         {
            return this.obj.toString(2); 
         }
         catch(JSONException e)
         {
            return "error in generating BSON";
         }
      }

      public JSONObject getJsonObject() { return this.obj; }

      public boolean isEnd () {
         return this.end;
      }

      private void initFields () {
         this.end = false;
      }

      private JSONObject obj;
      private int depth;                  
      private String[] keys;
      private boolean end;
   }
   
///////////////////////////////////////////////////////////////////////////
// BsonException
/////////////////////////////////////////////////////////////////////////// 
  
   /**
    * Exception thrown when there is a parsing error.
    */
   public static class BsonException
      extends RuntimeException
   {
      private static final String format(String msg, BsonElement elem) {
         if (elem != null) {
            try {
               return msg + " -> " + elem.obj.toString(2);
            }
            catch(JSONException e) { return msg; }
         }
         return msg;
      }
      
      /**
       * Construct a BsonException wrapping another exception.
       */
      public BsonException(Throwable e)
      {
         super(e);
      }
      
      /**
       * Construct a BsonException with an element context.
       */
      public BsonException(String msg, BsonElement elem)
      {
         super(format(msg, elem));
      }
      
      /**
       * Construct a BsonException with an element context.
       */
      public BsonException(String msg, BsonElement elem, Throwable cause)
      {
         super(format(msg, elem), cause);
      }
   }
   

   /**
    * Construct an exception using the current element context.
    */
   public RuntimeException err(String msg, Throwable cause) { return new BsonException(msg, (BsonElement)elem(), cause); }

   /**
    * Construct an exception using the current element context.
    */
   public RuntimeException err(String msg) { return new BsonException(msg, (BsonElement)elem()); }


   /**
    * Warn and skip up to the correct end element.
    * 
    * @see #warning
    * @see #skip()
    */
   public void warningAndSkip(String msg) throws RuntimeException
   {
      warning(msg);
      try
      {
         skip();
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BsonException(e); }
   } 
      
   /**
    * Log a warning.
    */
   public void warning(String msg) throws RuntimeException
   {     
      this.log.warning(msg);
      this.warningCount++;
   }

   /**
    * Return the Log instance used when loading.
    */
   public Log getLog() { return this.log; }

   /**
    * Override the default Log instance to use when loading.
    */
   public void setLog(Log log) { this.log = log; }

   /**
    * Return the total number of warnings which have
    * been logged for this decoder.
    */
   public int getWarningCount()
   {
      return this.warningCount;
   } 

   /**
    * Get the ITypeResolver.
    */
   public ITypeResolver getTypeResolver() { return this.typeResolver; }

   /**
    * Override the ITypeResolver; null restores the default.
    */
   public void setTypeResolver(ITypeResolver r)
   {
      if (r == null)
         this.typeResolver = defaultTypeResolver;
      else
         this.typeResolver = r;
   }


///////////////////////////////////////////////////////////////////////////
// Convenience
///////////////////////////////////////////////////////////////////////////

   /**
    * Decode unparsed Bson to a BValue.
    */
   public static final BValue unmarshal (String document)
      throws Exception
   {
      BsonDecoderPlugin dp      =
         new BsonDecoderPlugin(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
      ValueDocDecoder   decoder = new ValueDocDecoder(dp);

      decoder.next();
      return decoder.decode();
   }
   
   /**
    * @see #unmarshal(String) 
    */
   public static final BValue unmarshal (String document, ITypeResolver resolver)
      throws Exception
   {
      BsonDecoderPlugin dp      =
         new BsonDecoderPlugin(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
      ValueDocDecoder   decoder = new ValueDocDecoder(dp);

      decoder.setTypeResolver(resolver);
      decoder.next();
      return decoder.decode();
   }

   /**
    * Decode a parsed JSON object to a BValue.
    */
   public static final BValue unmarshal (JSONObject jsonObj)
      throws Exception
   {
      BsonDecoderPlugin dp      = new BsonDecoderPlugin(jsonObj);
      ValueDocDecoder   decoder = new ValueDocDecoder(dp);

      decoder.next();
      return decoder.decode();
   }
   
   /**
    * @see #unmarshal(JSONObject) 
    */
   public static final BValue unmarshal (JSONObject jsonObj, ITypeResolver resolver)
      throws Exception
   {
      BsonDecoderPlugin dp      = new BsonDecoderPlugin(jsonObj);
      ValueDocDecoder   decoder = new ValueDocDecoder(dp);

      decoder.setTypeResolver(resolver);
      decoder.next();
      return decoder.decode();
   }

///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

   /**
    * Default ITypeResolver.
    */
   public static final ITypeResolver defaultTypeResolver = new BsonTypeResolver();

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

   private Array           elems;
   private int             index;
   private ITypeResolver   typeResolver;
   private Log             log;
   private int             warningCount;

   /**
    * Default Log.
    */
   private static final Log defaultLog = Log.getLog("sys.json");
}
