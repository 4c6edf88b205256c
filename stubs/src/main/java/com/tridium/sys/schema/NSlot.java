/* Stand-in for the host framework: a slot, frozen (named from its static field) or dynamic. */
package com.tridium.sys.schema;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public abstract class NSlot
  implements Slot
{
  protected NSlot(String name, int flags, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  final void freeze(String name, ComplexType declaringType, int index)
  {
    this.name = name;
    this.declaringType = declaringType;
    this.index = index;
  }

  public final String getName() { return name; }
  public final int getDefaultFlags() { return flags; }
  public final BFacets getFacets() { return facets; }
  public final Type getDeclaringType() { return declaringType; }
  public final boolean isDynamic() { return declaringType == null; }
  public final boolean isProperty() { return this instanceof Property; }
  public final boolean isAction() { return this instanceof Action; }
  public final boolean isTopic() { return this instanceof Topic; }
  public final Property asProperty() { return (Property)this; }
  public final Action asAction() { return (Action)this; }
  public final Topic asTopic() { return (Topic)this; }

  /** A frozen slot's name in its module's lexicon, else its name made friendly; a dynamic slot's name unescaped. */
  public final String getDefaultDisplayName(Context cx)
  {
    if (isDynamic()) return SlotPath.unescape(name);
    return Lexicon.make(declaringType.getModule(), cx).get(name, TextUtil.toFriendly(name));
  }

  /** The index of a frozen slot among its type's frozen slots. */
  public final int getIndex() { return index; }

  // a dynamic slot's own state, changed by its complex
  public final void setName(String name) { this.name = name; }
  public final void setFlags(int flags) { this.flags = flags; }
  public final void setFacets(BFacets facets) { this.facets = facets; }

  public String toString() { return name; }

  private String name;
  private int flags;
  private BFacets facets;
  private Type declaringType;
  private int index = -1;
}
