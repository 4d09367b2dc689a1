/*
 * A Domino agent entry point that requests the session's agent context and prints the stack trace
 * of any exception.
 */
import lotus.domino.AgentBase;

public class JavaAgent extends AgentBase {

	@SuppressWarnings("deprecation")
	public void NotesMain() {

		try {
			this.getSession().getAgentContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
