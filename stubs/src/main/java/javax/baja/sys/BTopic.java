/* Stand-in for the host framework: a topic held as a value. */
package javax.baja.sys;

public abstract class BTopic
  extends BValue
{
  public abstract Type getEventType();

  public static final Type TYPE = Sys.loadType(BTopic.class);
}
