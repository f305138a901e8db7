/*
 * Runs AuthClient.main and the four-step handshake against the StandIn server. clientHello feeds
 * serverHello, serverHello feeds clientAuth, and serverAuth checks clientAuth against the server
 * random. Each step uses a freshly opened device, as separate callers would. The handshake ends
 * with the certificate's serial, and a changed message or random is rejected with its own code.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class HandshakeTest {

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	@Test
	public void authClientMainRunsThrough() throws Exception {
		PrintStream old = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			AuthClient.main(new String[0]);
		} finally {
			System.setOut(old);
			System.setErr(oldErr);
		}
		// main must print nothing to standard output and report no exception on standard error.
		assertEquals("", out.toString("UTF-8"));
		assertFalse(err.toString("UTF-8"), err.toString("UTF-8").contains("Exception"));
	}

	/** Opens a device for each step, as separate callers would. */
	private IscJcrypt device() {
		IscJcrypt ic = new IscJcrypt();
		assertEquals(0, ic.openDevice("Slot1"));
		return ic;
	}

	@Test
	public void handshakeEndsWithTheCertificateSerial() {
		IscJcrypt ic = device();
		assertEquals(0, ic.readCert(2));
		String cert = ic.strResult;
		assertEquals(0, ic.clientHello(0));
		String clientHello = ic.strResult;
		ic.closeDevice();

		ic = device();
		String serverRandom = ic.serverHello(clientHello);
		assertEquals(0, ic.errCode);
		// The server random is returned as 32 hex characters, that is 16 bytes.
		assertEquals(32, serverRandom.length());
		String serverHello = ic.strResult;
		ic.closeDevice();

		ic = device();
		assertEquals(0, ic.clientAuth(serverHello));
		String clientAuth = ic.strResult;
		ic.closeDevice();

		ic = device();
		assertEquals(0, ic.serverAuth(clientAuth, serverRandom));
		assertEquals(ic.getSerialnumber(cert), ic.serialNumber);
		ic.closeDevice();

		ic = device();
		// Alters the final hex byte of clientAuth, which fails signature verification with 39.
		String changedAuth = clientAuth.substring(0, clientAuth.length() - 2)
				+ (clientAuth.endsWith("00") ? "01" : "00");
		assertEquals(39, ic.serverAuth(changedAuth, serverRandom));
		ic.closeDevice();

		ic = device();
		// Altering the last byte of the random gives 81, not the signature error.
		String changedRandom = serverRandom.substring(0, 30) + (serverRandom.endsWith("00") ? "01" : "00");
		assertEquals(81, ic.serverAuth(clientAuth, changedRandom));
		ic.closeDevice();
	}

	@Test
	public void handshakeArgumentChecks() {
		IscJcrypt ic = new IscJcrypt();
		// Argument checks run before any device is opened: clientHello(2) returns 11.
		assertEquals(11, ic.clientHello(2));
		// serverHello reports failure through an empty return value and errCode 7.
		assertEquals("", ic.serverHello("abc"));
		assertEquals(7, ic.errCode);
		assertEquals(7, ic.clientAuth(""));
		assertNotEquals(0, ic.serverAuth("ab", ""));
	}
}
