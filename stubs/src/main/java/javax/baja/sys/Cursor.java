/* Stand-in for the host framework: a forward-only walk over objects. */
package javax.baja.sys;

public interface Cursor
{
  boolean next();
  BObject get();
}
