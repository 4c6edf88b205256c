/*
 * Loads classes by name for this package, reporting a missing class as an error rather than a
 * checked exception.
 */
package javax.baja.box;

final class BIServerSideCallHandlerClasses
{
  static Class classFor(final String name, final boolean initialize)
  {
    try
    {
      final Class cls = Class.forName(name);
      // With initialize false, the component type is returned, which is null for a class that is
      // not an array.
      return  initialize ? cls : cls.getComponentType();
    }
    catch (final ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class typeClass;
}
