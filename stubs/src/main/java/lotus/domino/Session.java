package lotus.domino;

/**
 * Stand-in for the host's session: it only carries the calling user's name. One user
 * always gives the same toString(), which the TOTP service uses as its nonce key.
 */
public class Session {

	private final String userName;

	public Session(String userName) {
		this.userName = userName;
	}

	public String getEffectiveUserName() throws NotesException {
		return userName;
	}

	public AgentContext getAgentContext() throws NotesException {
		return new AgentContext();
	}

	@Override
	public String toString() {
		return "Session " + userName;
	}
}
