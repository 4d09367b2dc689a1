package lotus.domino;

/**
 * Stand-in for the host's agent base class: the host hands the agent its session, then calls
 * NotesMain().
 */
public abstract class AgentBase {

	private Session session;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public abstract void NotesMain();
}
