/* Stand-in for the host framework: the agents of an object, the default first. */
package javax.baja.agent;

import java.util.ArrayList;

public final class AgentList
{
  public AgentList(AgentInfo[] agents) { this.agents = agents; }

  public AgentList filter(AgentFilter f)
  {
    ArrayList<AgentInfo> list = new ArrayList<>();
    for (AgentInfo a : agents) if (f.include(a)) list.add(a);
    return new AgentList(list.toArray(new AgentInfo[0]));
  }

  /** The first agent, or null when there is none. */
  public AgentInfo getDefault() { return agents.length == 0 ? null : agents[0]; }

  private final AgentInfo[] agents;
}
