/* Stand-in for the host framework: a growable array of one element class. */
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Arrays;

public class Array<T>
{
  public Array(Class<T> of) { this.of = of; }

  public void add(T t) { list.add(t); }
  public T get(int i) { return list.get(i); }
  public int size() { return list.size(); }
  public boolean contains(Object o) { return list.contains(o); }
  public boolean remove(Object o) { return list.remove(o); }

  /** The elements in an array of the element class. */
  @SuppressWarnings("unchecked")
  public T[] trim() { return Arrays.copyOf(list.toArray(), list.size(), (Class<T[]>)of.arrayType()); }

  private final Class<T> of;
  private final ArrayList<T> list = new ArrayList<>();
}
