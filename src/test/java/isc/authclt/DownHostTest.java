package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Runs in a JVM of its own (see pom.xml): the pool starts while nothing listens. */
public class DownHostTest {

	@Test
	public void refusedHostIsMarkedDownUntilThePoolIsRebuilt() throws Exception {
		AuthClient ac = new AuthClient();
		long made = System.currentTimeMillis();
		SocketPool pool = SocketPool.getInstance();
		assertEquals(0, pool.availableSockets.size());
		assertTrue(pool.failSockets.size() > 0);
		for (Object o : pool.failSockets)
			assertEquals(95, ((SocketData) o).getErrCode());
		assertEquals(95, pool.getSocketData().getErrCode());

		StandIn.start();
		int failed = pool.failSockets.size();
		pool.makeNewSocketUp("Slot1");
		assertEquals(failed + 1, pool.failSockets.size());
		assertEquals(95, ((SocketData) pool.failSockets.lastElement()).getErrCode());

		// well before the pool's own timer first runs, 10 s after it was made
		new SocketPoolTask(pool).run();
		SocketData sd = ac.Crypt_OpenDevice("ECC2", "authclt", 1540, StandIn.PIN, 0);
		assertEquals(0, sd.getErrCode());
		ac.Crypt_CloseDevice(sd);

		// the pool's timer, first run 10 s after the pool was made, keeps a full pool's sockets
		Vector<Object> full = new Vector<Object>(pool.availableSockets);
		Thread.sleep(Math.max(0, made + 11000 - System.currentTimeMillis()));
		for (Object o : full)
			assertFalse(((SocketData) o).isClosed());
	}
}
