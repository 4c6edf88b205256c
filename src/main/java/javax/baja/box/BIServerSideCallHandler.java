/*
 * Agent interface with no methods of its own; its one field registers its Type with Sys.
 */
package javax.baja.box;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIServerSideCallHandler
  extends BIAgent
{
  /**
   * Return Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BIServerSideCallHandler.class);

}
