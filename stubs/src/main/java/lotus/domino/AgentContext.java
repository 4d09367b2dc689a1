package lotus.domino;

/**
 * Stand-in for the host's agent context; the agents call nothing on it.
 */
public class AgentContext {
}
