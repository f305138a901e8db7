/*
 * Exercises SocketPool through AuthClient against the StandIn server. It checks that init opens
 * sockets for each container, the container name forms, open errors, the move of a socket from
 * busy back to available on close, and the replacement of failed sockets by SocketPoolTask. The
 * pool is a shared singleton, so the checks look only at sockets they made themselves.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PoolTest {
	private final AuthClient ac = new AuthClient();

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	private SocketData open(String container) {
		return ac.Crypt_OpenDevice(container, "authclt", 1540, StandIn.PIN, 0);
	}

	@Test
	public void initOpensMinSocketsPerHostAndContainerLoggedIn() throws Exception {
		SocketPool pool = SocketPool.getInstance();
		// Sockets already in the shared pool are set aside so only those opened by initSocketPool
		// are counted.
		Vector<Object> before = new Vector<Object>(pool.availableSockets);
		pool.initSocketPool();
		int slot1 = 0;
		int ecc2 = 0;
		for (Object o : new Vector<Object>(pool.availableSockets)) {
			SocketData sd = (SocketData) o;
			if (before.contains(sd))
				continue;
			assertEquals(0, sd.getErrCode());
			slot1 += "Slot1".equals(sd.getContainerName()) ? 1 : 0;
			ecc2 += "ECC2".equals(sd.getContainerName()) ? 1 : 0;
		}
		// Four logged-in sockets are expected for each container.
		assertEquals(4, slot1);
		assertEquals(4, ecc2);
		assertEquals(StandIn.PIN, pool.getSlotData().user_pin.toString());
	}

	@Test
	public void openByContainerAndHostForms() {
		SocketData sd = open("ECC2");
		assertEquals(0, sd.getErrCode());
		assertEquals("ECC2", sd.getContainerName());
		// TestServer returns 0 on a socket that is open and logged in.
		assertEquals(0, ac.TestServer(sd));
		ac.Crypt_CloseDevice(sd);

		// "host#container" picks both the host and the container.
		sd = open("127.0.0.1#Slot1");
		assertEquals(0, sd.getErrCode());
		assertEquals("Slot1", sd.getContainerName());
		ac.Crypt_CloseDevice(sd);

		sd = open("127.0.0.1@ECC2");
		assertEquals(0, sd.getErrCode());
		assertEquals("ECC2", sd.getContainerName());
		ac.Crypt_CloseDevice(sd);
		// the "@" form makes later pool rebuilds skip authclt.ini: give them its containers
		SocketPool.setInContainer("Slot1,ECC2");
	}

	@Test
	public void openChecks() {
		assertEquals(168, ac.Crypt_OpenDevice("Slot1", "authclt", 1540, "wrong", 0).getErrCode());
		assertEquals(34, ac.Crypt_OpenDevice("Slot1", "other", 1540, StandIn.PIN, 0).getErrCode());
		// An unknown container returns 36 and an unknown host returns 115.
		assertEquals(36, open("NoSuch").getErrCode());
		assertEquals(115, open("otherhost#Slot1").getErrCode());
	}

	@Test
	public void openByHostIndexAndClose() {
		SocketData sd = ac.Crypt_OpenDevice(0);
		assertNotNull(sd);
		assertEquals(0, sd.host_idx);
		assertEquals(0, ac.TestServer(sd));
		SocketPool pool = SocketPool.getInstance();
		// An open socket is kept in busySockets, and closing it moves it back to availableSockets.
		assertTrue(pool.busySockets.contains(sd));
		ac.Crypt_CloseDevice(sd);
		assertTrue(pool.availableSockets.contains(sd));
	}

	@Test
	public void taskRetriesFailedSockets() throws Exception {
		SocketPool pool = SocketPool.getInstance();
		SocketData sd = open("Slot1");
		// failed moves the socket to failSockets.
		pool.failed(sd);
		assertTrue(pool.failSockets.contains(sd));
		pool.hostFlag[0] = 0; // as one refused connect at init leaves it
		new SocketPoolTask(pool).run();
		assertEquals(0, pool.failSockets.size());
		// The task empties failSockets, closes the failed socket, and leaves a connected Slot1
		// socket in its place.
		assertTrue(sd.isClosed());
		boolean replaced = false;
		for (Object o : pool.availableSockets)
			replaced |= "Slot1".equals(((SocketData) o).getContainerName()) && ((SocketData) o).isConnected();
		assertTrue(replaced);
	}
}
