package com.tridium.box.json;

import org.json.JSONObject;
import org.json.JSONString;

public final class BoxString
   implements JSONString
{
   
   /**
    * Returns the string form of the object.
    * 
    * @return stringified version of the object
    */
   public String toJSONString()
   {
      return this.buff;
   }
   
   /**
    * Returns the string form of the object in a human-readable format.
    * 
    * @return stringified version of the object
    */
   public String toDebugString()
   throws Exception
   {
      JSONObject jsonObj = new JSONObject(this.buff);
      return jsonObj.toString(DEBUG_INDENT_FACTOR);
   }
   
   /**
    * Constructor.
    * @param buff the JSON text
    */
   public BoxString(String buff)
   {
      this.buff = buff;
   }
   
   private String buff;
   
   private static final int DEBUG_INDENT_FACTOR = 2;
}
