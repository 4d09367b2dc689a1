package org.garvovo.nsffile.ssh.scp;

import java.io.IOException;

import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.shell.ShellFactory;

/**
 * Dummy shell factory that refuses to create a shell, so the user cannot open an interactive shell.
 */
public class DummyShellFactory implements ShellFactory {

	@Override
	public Command createShell(ChannelSession session) throws IOException {
		// Unchecked, so no throws clause is needed; every shell request fails, whatever the
		// session.
		throw new UnsupportedOperationException();
	}

}
