/* Stand-in for the host framework: the type of a complex, with its frozen slots taken from the
   class's static Property and Action fields, supertypes first, in declaration order. */
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.baja.sys.BComplex;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class ComplexType
  extends Type
{
  public ComplexType(Class<?> cls, String module, String name) { super(cls, module, name); }

  public NSlot[] getFrozenSlots()
  {
    if (slots == null) build();
    return slots;
  }

  public NSlot getFrozenSlot(String name)
  {
    if (slots == null) build();
    return byName.get(name);
  }

  private synchronized void build()
  {
    if (slots != null) return;
    ArrayList<NSlot> list = new ArrayList<>();
    Class<?> sup = getTypeClass().getSuperclass();
    if (BComplex.class.isAssignableFrom(sup))
      list.addAll(Arrays.asList(((ComplexType)Sys.loadType(sup)).getFrozenSlots()));
    try
    {
      for (Field f : getTypeClass().getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        f.setAccessible(true);
        NSlot s = (NSlot)f.get(null);
        if (s == null || list.contains(s)) continue;
        s.freeze(f.getName(), this, list.size());
        list.add(s);
      }
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
    HashMap<String, NSlot> map = new HashMap<>();
    for (NSlot s : list) map.put(s.getName(), s);
    byName = map;
    slots = list.toArray(new NSlot[0]);
  }

  private volatile NSlot[] slots;
  private HashMap<String, NSlot> byName;
}
