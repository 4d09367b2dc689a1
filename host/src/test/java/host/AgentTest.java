/*
 * Runs the agent class named JavaAgent through Host.runAgent and checks what it prints to standard
 * error: nothing when it gets the user's session, and a NullPointerException when it gets none.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.domino.osgi.core.context.ContextInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import lotus.domino.Session;

import org.junit.jupiter.api.Test;

class AgentTest {

	private static String printedByAgent(Session session) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is swapped for a buffer so the agent's output can be read back, and the
		// finally block puts it back even when runAgent throws.
		System.setErr(new PrintStream(printed, true));
		try {
			Host.runAgent("JavaAgent", session);
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	void agentRunsWithTheUsersSession() throws Exception {
		assertEquals("", printedByAgent(ContextInfo.getUserSession()));
	}

	@Test
	void agentWithoutSessionPrintsItsFailure() throws Exception {
		assertTrue(printedByAgent(null).contains("NullPointerException"));
	}
}
