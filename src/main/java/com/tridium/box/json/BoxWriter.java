package com.tridium.box.json;

import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONString;
import org.json.JSONWriter;

public final class BoxWriter
   extends JSONWriter
   implements JSONString
{
   public String toString()
   {
      return this.mode == 'd' ? this.writer.toString() : null;
   }
   
   /**
    * Returns the string form of the object.
    * 
    * @return stringified version of the object
    */
   public String toJSONString()
   {
      return toString();
   }

   public BoxWriter()
   {
      super(new StringWriter());
   }
   
   public BoxWriter(Writer w)
   {
      super(w);
   }
}
