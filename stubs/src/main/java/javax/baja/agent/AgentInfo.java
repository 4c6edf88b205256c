/* Stand-in for the host framework: an agent registered on a type. */
package javax.baja.agent;

import javax.baja.security.BPermissions;
import javax.baja.sys.Type;

public final class AgentInfo
{
  public AgentInfo(Type agentType) { this.agentType = agentType; }

  public Type getAgentType() { return agentType; }

  /** The type lists declare no permissions for agents. */
  public BPermissions getRequiredPermissions() { return BPermissions.none; }

  private final Type agentType;
}
