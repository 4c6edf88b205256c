/* Stand-in for the host framework: the type of a frozen enum; its ordinals and tags come from the
   class's static final instances, the first field holding an instance naming it. */
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class EnumType
  extends Type
{
  public EnumType(Class<?> cls, String module, String name) { super(cls, module, name); }

  public int[] getOrdinals()
  {
    return range().keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public String getTag(int ordinal) { return tags.get(get(ordinal)); }

  /** The tag in the module's lexicon, else the tag made friendly. */
  public String getDisplayTag(int ordinal, Context cx)
  {
    String tag = getTag(ordinal);
    return Lexicon.make(getModule(), cx).get(tag, TextUtil.toFriendly(tag));
  }

  public BFrozenEnum get(int ordinal) { return range().get(ordinal); }

  public BFrozenEnum get(String tag)
  {
    range();
    for (Map.Entry<BFrozenEnum, String> e : tags.entrySet())
      if (e.getValue().equals(tag)) return e.getKey();
    return null;
  }

  /** The instance with the lowest ordinal stands in for a missing DEFAULT. */
  public BObject getInstance()
  {
    try { return (BObject)getTypeClass().getField("DEFAULT").get(null); }
    catch (ReflectiveOperationException e) { return range().values().iterator().next(); }
  }

  private synchronized LinkedHashMap<Integer, BFrozenEnum> range()
  {
    if (range != null) return range;
    TreeMap<Integer, BFrozenEnum> sorted = new TreeMap<>();
    try
    {
      for (Field f : getTypeClass().getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != getTypeClass()) continue;
        f.setAccessible(true);
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e == null || tags.containsKey(e)) continue;
        tags.put(e, f.getName());
        sorted.put(e.getOrdinal(), e);
      }
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
    range = new LinkedHashMap<>(sorted);
    return range;
  }

  private LinkedHashMap<Integer, BFrozenEnum> range;
  private final IdentityHashMap<BFrozenEnum, String> tags = new IdentityHashMap<>();
}
