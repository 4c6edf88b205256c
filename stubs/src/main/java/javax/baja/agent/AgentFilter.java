/* Stand-in for the host framework: picks agents. */
package javax.baja.agent;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo agent);

  /** The agents that are the type with the spec. */
  public static AgentFilter is(String spec)
  {
    final Type type = Sys.getType(spec);
    return new AgentFilter()
    {
      public boolean include(AgentInfo a) { return a.getAgentType().is(type); }
    };
  }
}
