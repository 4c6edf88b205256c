/*
 * Writes the slot or ordinal contract of each visited type node as a JSON array under the type's
 * id. doVisit writes the key and delegates to encode, which RegistryEncoderVisitor also calls
 * directly with its own writer to fill a "c" entry. Complex types yield one object per slot they
 * declare, frozen enums one object per ordinal, and any other type an empty array.
 */
package com.tridium.box.typenode;

import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.EnumType;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NSlot;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Encodes type contracts in the BOX format.
 * 
 */
public final class ContractEncoderVisitor extends TypeNodeVisitor
{     
  public ContractEncoderVisitor(BoxWriter out, Context cx)
  {
    this.out = out;
    this.cx = cx;
  }
             
  /**
   * Returns false for common types, which get an empty array instead of a contract, so the caller
   * can tell whether a full contract was written.
   */
  public final boolean doVisit(TypeNodeBuilder.TypeNode node) 
    throws Exception
  {
    String typeName = node.toString();
    out.key(typeName);

    // don't encode common types: baja:Object, baja:Value, etc

    boolean isEncoded = !CommonTypes.isCommonType(typeName);
    if (isEncoded) encode(node, out);
    else out.array().endArray();
    return isEncoded;
  }

  /**
   * Writes into the given writer rather than the field, so the same logic serves doVisit and a
   * registry cache writer.
   */
  final void encode(TypeNodeBuilder.TypeNode node, BoxWriter out)
  throws Exception
  {
    TypeInfo ti = node.getTypeInfo();

    Type type = ti.getTypeSpec().getResolvedType();

    out.array();
    if (type instanceof ComplexType)
    {
      ComplexType ct = (ComplexType)type;
      NSlot[] slots = ct.getFrozenSlots();
      if (slots != null)
      {
        for (int i=0; i<slots.length; ++i)
        {               
          Slot s = slots[i];
          // Inherited slots are skipped, so each contract lists only the slots whose declaring
          // type is this type.
          if (!s.getDeclaringType().equals(type)) continue;
          String sType = null;
          if (s.isProperty()) sType = "p";
          else if (s.isAction()) sType = "a";
          else if (s.isTopic()) sType = "t";
          else throw new IllegalStateException();

          out.object();
          out.key("st").value(sType);
          out.key("n").value(s.getName());
          out.key("dn").value(s.getDefaultDisplayName(cx));

          int flags = s.getDefaultFlags();
          // Zero flags are left out, so a slot without default flags has no "f" key.
          if (flags>0) out.key("f").value(Flags.encodeToString(flags));

          BFacets facets = s.getFacets();
          if (!facets.isNull()) out.key("x").value(facets.encodeToString());

          if (s.isProperty())
          {
            out.key("v");
            Property p = s.asProperty();
            // Frozen NProperty slots supply their stored value, and other properties supply their
            // default. The value is encoded in place after the "v" key by a DisplayEncoder whose
            // plugin wraps this same writer. Component values get default facets in their context,
            // while other values get the slot's facets.
            BValue val = p instanceof NProperty ?  ((NProperty)p).value : p.getDefaultValue();
            new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(out), 
              new BasicContext(cx, val.isComponent() ? BFacets.DEFAULT : facets)).
              encode(val);
          }
          else
          {
            // Actions and topics have no value. The encoder is built only to write their
            // parameter, parameter default, return or event types into the slot object that is
            // still open.
            BsonEncoderPlugin.DisplayEncoder enc =
              new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(out), new BasicContext(cx, facets));
            if (s.isAction())
            {
              Action a = s.asAction();
              BsonEncoderPlugin.encodeActionBson(enc, a.getParameterType(), a.getParameterDefault(), a.getReturnType());
            }
            if (s.isTopic())
            {
              Topic t = s.asTopic();
              BsonEncoderPlugin.encodeTopicBson(enc, t.getEventType());
            }
          }

          out.endObject();
        }
      }
    }
    else if (type instanceof EnumType)
    {
      EnumType e = (EnumType)type;
      int[] ordinals = e.getOrdinals();
      if (ordinals != null)
      {
        for (int i=0; i<ordinals.length; ++i)
        {
          // Each ordinal becomes one object shaped as {"t":tag,"dt":displayTag,"o":ordinal}, in
          // the order getOrdinals returns.
          out.object().key("t").value(e.getTag(ordinals[i]));
          out.key("dt").value(e.getDisplayTag(ordinals[i], cx));
          out.key("o").value(ordinals[i]).endObject();
        }
      }
    }
    out.endArray();
  }
  
  private BoxWriter out;
  private Context cx;

}
