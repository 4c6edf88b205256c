/*
 * Builds a list of simple-value types once, when the class loads, and answers whether a given type
 * is one of them or a subtype of one. The list starts with two built-in specs and adds any specs
 * named in the box.blackListedTypes system property, separated by semicolons. Specs that cannot be
 * resolved, or that do not name simple types, are skipped silently.
 */
package com.tridium.box.json;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BlackListedTypes
{

  ////////////////////////////////////////////////////////////////
  // isTypeBlackListed
  ////////////////////////////////////////////////////////////////

  public static final boolean isTypeBlackListed(Type type)
  {
   // Type.is also matches subtypes; with an empty list the loop never runs and the answer is
   // false.
   for(int i=0; i<types.length; ++i)
     if (type.is(types[i])) return true;
   return false;
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BlackListedTypes()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String[] typeSpecs = {"baja:Blob", "baja:Password"};
  private static Type[] types;

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  static
  {
   Array temp = new Array(Type.class);

   // Built in types
   for(int i=0; i<typeSpecs.length; ++i)
   {
     try
     {
       Type type = Sys.getType(typeSpecs[i]);
       // Throwing here lets the catch below drop non-simple types the same way it drops unknown
       // ones.
       if (!type.is(BSimple.TYPE)) throw new BajaRuntimeException("Cannot black list non-Simple Type: " + type);
       temp.add(type);
     }
     catch(Throwable e)
     {
       // no problem here - just skip the Type
     }
   }

   // Check system properties for additional user black listed types
   final String typeString = System.getProperty("box.blackListedTypes", "");
   // The property is read only once, at class load, so changing it later has no effect.
   final String[] userTypes = TextUtil.splitAndTrim(typeString, ';');
   for(int i=0; i<userTypes.length; ++i)
   {
     try
     {
       Type type = Sys.getType(userTypes[i]);
       if (!type.is(BSimple.TYPE)) throw new BajaRuntimeException("Cannot black list non-Simple User Type: " + type);
       temp.add(type);
     }
     catch(Throwable e)
     {
       // no problem here - just skip the Type
     }
   }

   // Turns the gathered types into the array that isTypeBlackListed scans.
   types = (Type[])temp.trim();
  }
}
