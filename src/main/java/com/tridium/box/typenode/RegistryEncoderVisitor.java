/*
 * Writes one JSON entry per visited type node, keyed by the type id, describing the type's kind
 * flags, supertype, interfaces, icon and, optionally, its contract. Common types are reduced to an
 * empty object unless includeCommonTypes is set. In cache mode each node keeps its encoded entry
 * together with the language it was built for, and the entry is rebuilt only when that language
 * differs; otherwise entries go straight to the output writer. The contract is delegated to a
 * ContractEncoderVisitor when one is supplied.
 */
package com.tridium.box.typenode;

import com.tridium.box.json.BoxWriter;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NSlot;

import javax.baja.naming.BOrdScheme;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * RegistryEncoderVisitor is a visitor to encode TypeInfo in the 
 * BOX format to cache it in a JSON stream
 * 
 */
public final class RegistryEncoderVisitor extends TypeNodeVisitor
{   
  public RegistryEncoderVisitor(BoxWriter out, ContractEncoderVisitor contractEncoder, Context cx,
    boolean toCache, boolean includeCommonTypes)
  {
    this.out = out;
    this.contractEncoder = contractEncoder;
    this.includeCommonTypes = includeCommonTypes;
    // A null context gives the empty language, which then serves as the cache key.
    lang = cx != null ? cx.getLanguage() : "";
    this.toCache = toCache;
  }       

  public final boolean doVisit(TypeNodeBuilder.TypeNode node) throws Exception
  {
    TypeInfo info = node.getTypeInfo();
 
    String sId = info.toString();  
    boolean encodeType = false;

    if (includeCommonTypes) encodeType = true;
    else if (!CommonTypes.isCommonType(sId)) 
      encodeType = true;

    out.key(sId);

    if (encodeType)
    {
      if (toCache)
      {
        // Rebuilds when the node has no cache or was cached for another language, for example
        // cached under "en" but now requested with "fr". The local writer shadows the field, so
        // the entry is built separately and stored on the node, and is then written through
        // this.out.
        if (!node.hasCache() || !node.getCacheKey().equals(lang))
        {
          BoxWriter out = new BoxWriter();
          out.object();
          encode(info, out, node);
          out.endObject();
          node.setCache(lang, out);
        }
        this.out.value(node.getCache());
      }
      else
      {
        out.object();
        encode(info, out, node);
        out.endObject();
      }
    }
    else
    {
      // Skipped types still get their key, followed by an empty object, so the output stays a
      // valid JSON object.
      out.object();
      out.endObject();
    }

    return encodeType;
  } 
  
  private final void encode(TypeInfo info, BoxWriter out, TypeNodeBuilder.TypeNode node)
    throws Exception
  {
    // if complex or frozen enum then encode contract
    if (info.is(BComplex.TYPE) || info.is(BFrozenEnum.TYPE))
    {
      // With no contract encoder, only a complex type with zero frozen slots gets an empty "c"
      // array, and other types get no "c" key. Any failure while resolving the type is swallowed,
      // so the rest of the entry is still written.
      if (contractEncoder != null)
      {
        out.key("c");
        contractEncoder.encode(node, out);
      }
      else
      {    
        // a complex type without frozen slots still gets an empty contract
        if (info.is(BComplex.TYPE))
        {
          try
          {
            ComplexType t = (ComplexType)info.getTypeSpec().getResolvedType();
            NSlot[] slots = t.getFrozenSlots();
            if (slots.length == 0)
              out.key("c").array().endArray();
          }
          catch(Throwable e) {} // ignore errors resolving the type
        }
      }
    }         

    boolean isInterface = info.isInterface();
    if (isInterface) out.key("i").value(true);
    if (info.isTransient())
      out.key("t").value(true);

    if (info.is(BValue.TYPE)) out.key("isv").value(true);
    if (info.is(BSimple.TYPE)) out.key("iss").value(true);
    
    if (info.is(BSingleton.TYPE))
    {
      out.key("isg").value(true);
    }
    
    if (info.is(BNumber.TYPE)) out.key("isn").value(true);
    if (info.is(BComplex.TYPE)) out.key("isx").value(true);
    if (info.is(BComponent.TYPE)) out.key("isc").value(true);
    if (info.is(BLink.TYPE)) out.key("isl").value(true);
    if (info.is(BAction.TYPE)) out.key("isa").value(true);
    if (info.is(BTopic.TYPE)) out.key("ist").value(true);
    if (info.is(BFrozenEnum.TYPE)) out.key("ise").value(true);
    
    // if abstract write a(bstract) property    
    
    if (!isInterface)
    {
      // Abstract types are marked with "a". Concrete ord scheme types are instead instantiated so
      // their scheme id can be written under "os".
      if (info.isAbstract())
        out.key("a").value(true);
      else if (info.is(ordSchemeType))
      {
        BOrdScheme scheme = (BOrdScheme)info.getInstance();
        out.key("os").value(scheme.getId());        
      }
    }        

    // if has interfaces, encode "it" property
    TypeInfo[] interfaces = info.getInterfaces();
    // baja:Interface itself is left out of the "it" list; if it is the only interface, the array
    // is written empty.
    if (interfaces != null && interfaces.length > 0)
    {
      out.key("it").array();
      for(int i=0; i<interfaces.length; ++i)
        if (!interfaces[i].equals(interfaceType)) out.value(interfaces[i]);
      out.endArray();
    }      
    
    // use the instance's icon for concrete types; creating
    // an instance may fail, in which case the type's icon is kept
    BIcon icon = info.getIcon(null);

    if (!isInterface)
    {
      // Concrete types use their instance's icon, and a failure creating the instance keeps the
      // type's icon.
      if (!info.isAbstract())
       try { icon = info.getInstance().getIcon(); } catch(Throwable e) {}
      // The supertype goes under "p" unless it is absent or is baja:Object.
      if (info.getSuperType() != null && !info.getSuperType().equals(objectType))      
        out.key("p").value(info.getSuperType().toString());
    }    

    // encode icon in shortform
    if (icon != null && icon != BIcon.DEFAULT && !icon.equals(stdObjIcon))
      try { out.key("ic").value(icon.encodeToString()); } 
      catch(Exception e) { System.out.println("Error encoding icon to BOX...");e.printStackTrace(); }
  }

  /**
   * These are looked up once, when the class initializes, so the registry must already be
   * available at that point.
   */
  private final static TypeInfo ordSchemeType = Sys.getRegistry().getType("baja:OrdScheme");
  private final static TypeInfo interfaceType = Sys.getRegistry().getType("baja:Interface");
  private final static TypeInfo objectType = Sys.getRegistry().getType("baja:Object");
  private final static BIcon stdObjIcon = BIcon.std("object.png");

  private ContractEncoderVisitor contractEncoder;
  private BoxWriter out;
  private String lang;  // language used as the cache key
  private boolean includeCommonTypes;
  private boolean toCache;

}
