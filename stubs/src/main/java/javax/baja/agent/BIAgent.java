/* Stand-in for the host framework: a type that acts on other types. */
package javax.baja.agent;

import javax.baja.sys.BInterface;

public interface BIAgent
  extends BInterface
{
}
