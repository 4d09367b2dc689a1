/*
 * Starts the example SSH server on a free port and checks it with an Apache SSHD client. Any user
 * and password must be accepted, and a shell request must be refused by closing its channel while
 * the session stays open.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;

class SshTest {

	@Test
	void anyPasswordLogsInAndTheShellIsRefused() throws Exception {
		SshServer server = Host.startSsh(0);
		SshClient client = SshClient.setUpDefaultClient();
		// The server generates its host key at start, so the client accepts any host key instead
		// of checking it.
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		// This sets want-reply on the shell request so the server must answer it; without a reply,
		// the client would not see the refusal.
		CoreModuleProperties.REQUEST_SHELL_REPLY.set(client, true);
		client.start();
		try (ClientSession session = client.connect("anyone", "127.0.0.1", server.getPort()).verify(Duration.ofSeconds(10)).getSession()) {
			session.addPasswordIdentity("any password");
			session.auth().verify(Duration.ofSeconds(10));
			assertTrue(session.isAuthenticated());
			ChannelShell shell = session.createShellChannel();
			shell.open().verify(Duration.ofSeconds(10));
			// The refused shell request closes the channel.
			assertTrue(shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10)).contains(ClientChannelEvent.CLOSED));
			assertTrue(session.isOpen());
		} finally {
			// Both are stopped in finally so their ports are freed even when an assertion fails.
			client.stop();
			server.stop();
		}
	}
}
