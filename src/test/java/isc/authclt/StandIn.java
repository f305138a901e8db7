package isc.authclt;

import java.io.File;
import java.nio.file.Files;

import isc.stub.AuthServer;

/** Starts the server stand-in once per test JVM, with the PIN the shipped authclt.ini sends. */
public final class StandIn {
	public static final String PIN = "2f9a097ed192db3ca1caf9070251ea3c";
	private static AuthServer server;

	public static synchronized AuthServer start() throws Exception {
		if (server == null) {
			server = new AuthServer(7001, PIN);
			server.start();
		}
		return server;
	}

	/** A temporary file holding content, deleted when the JVM exits. */
	public static File tempFile(byte[] content) throws Exception {
		File f = File.createTempFile("isc", ".dat");
		f.deleteOnExit();
		Files.write(f.toPath(), content);
		return f;
	}
}
