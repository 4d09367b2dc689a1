package host;

import com.hcl.domino.services.doctohtml.service.DocToHtmlService;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.domino.osgi.core.context.ContextInfo;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import lotus.domino.AgentBase;
import lotus.domino.Session;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.wink.server.internal.servlet.RestServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.garvovo.nsffile.ssh.scp.DummyShellFactory;

/**
 * Stand-in for the host server that loads these parts. With class names as arguments it runs
 * those agents; without, it serves the REST services under http://127.0.0.1:PORT/api/ and starts
 * the SSH example. Settings (system properties): host.httpPort (8080), host.sshPort (2222),
 * host.user, host.dataDir and host.tempDir (read by the stubs).
 */
public class Host {

	public static void main(String[] args) throws Exception {
		for (String agent : args) {
			runAgent(agent, ContextInfo.getUserSession());
		}
		if (args.length == 0) {
			startSsh(Integer.getInteger("host.sshPort", 2222));
			startHttp(Integer.getInteger("host.httpPort", 8080)).join();
		}
	}

	/**
	 * Creates the agent from its class name, hands it the session and calls NotesMain().
	 */
	public static void runAgent(String className, Session session) throws Exception {
		AgentBase agent = (AgentBase) Class.forName(className).getDeclaredConstructor().newInstance();
		agent.setSession(session);
		agent.NotesMain();
	}

	/**
	 * Serves the classes of DocToHtmlService and TotpService with Wink under /api/.
	 */
	public static Server startHttp(int port) throws Exception {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		for (Class<?> service : new Class<?>[] { DocToHtmlService.class, TotpService.class }) {
			classes.addAll(((Application) service.getDeclaredConstructor().newInstance()).getClasses());
		}
		Application application = new Application() {
			@Override
			public Set<Class<?>> getClasses() {
				return classes;
			}
		};
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new RestServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Application getApplication() {
				return application;
			}
		}), "/api/*");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * The SSH example: DummyShellFactory refuses every shell. Sign-in is not rebuilt, so any
	 * password is accepted; the host key is generated at start.
	 */
	public static SshServer startSsh(int port) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> true);
		sshd.setShellFactory(new DummyShellFactory());
		sshd.start();
		return sshd;
	}
}
