/*
 * Runs isc.crypt.IscJcrypt against the same local server through StandIn. Before each test it
 * opens "Slot1" with the PIN and reads certificate 2 into cert, and it closes the device after
 * each test. Results come back as return codes, with output in strResult and text in errMsg, and
 * several checks compare this class's output with isc.authclt helpers on the same certificate.
 */
package isc.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import isc.authclt.StandIn;
import isc.base64.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** isc.crypt.IscJcrypt over the native stand-in, against the server stand-in. */
public class NativeIscJcryptTest {
	private final IscJcrypt ic = new IscJcrypt();
	private String cert;

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	@Before
	public void open() {
		assertEquals(0, ic.openDevice("authclt", "Slot1", 0, StandIn.PIN));
		assertEquals(0, ic.readCert(2));
		cert = ic.strResult;
	}

	@After
	public void close() {
		ic.closeDevice();
	}

	@Test
	public void openStateAndWrongPin() {
		// The method returns 0 while the device is open and sets the field of the same name
		// nonzero; after closeDevice the same call leaves the field at 0.
		assertEquals(0, ic.isDeviceOpened());
		assertNotEquals(0, ic.isDeviceOpened);
		assertEquals(0, ic.closeDevice());
		ic.isDeviceOpened();
		assertEquals(0, ic.isDeviceOpened);
		// A wrong PIN gives 168, the code the server answers for a failed login, with its error
		// text in errMsg.
		assertEquals(168, ic.openDevice("authclt", "Slot1", 0, "88880001"));
		assertEquals("打开加密设备时验证用户口令--口令验证错误", ic.errMsg);
	}

	@Test
	public void certificateAndItsInfo() {
		assertEquals(0, ic.readCert(2, 0x400000));
		// With 0x400000 the certificate comes back in Base64 and must decode to the same bytes as
		// the hex form read in open.
		assertArrayEquals(new isc.authclt.IscJcrypt().hexToByte(cert), Base64.decode(ic.strResult));
		assertEquals("Slot1", ic.getCertInfo(cert, 27));
		assertEquals(new isc.authclt.X509Cert().getCertInfo(new isc.authclt.IscJcrypt().hexToByte(cert), 1),
				ic.getSerialnumber(cert));
		assertNull(ic.getCertInfo(cert, 76));
	}

	@Test
	public void digests() {
		assertEquals(0, ic.digestData("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ic.strResult);
		// The same digest is given in hex by default and in Base64 with 0x400000, where the input
		// 616263 is read as hex for three bytes.
		assertEquals(0, ic.digestData("616263", 3, "SHA1", 0x400000));
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", ic.strResult);
		assertEquals(0, ic.digestData("abc", 0, "GBSM3", 0));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", ic.strResult);
		// An empty input gives 11 here, where isc.authclt's digestData gives 9.
		assertEquals(11, ic.digestData(""));
		assertEquals("数据摘要--函数参数错误", ic.errMsg);
	}

	@Test
	public void signAndVerify() {
		assertEquals(0, ic.sign("native data"));
		String sig = ic.strResult;
		assertEquals(0, ic.verify(sig, "native data", 11, cert));
		assertEquals(39, ic.verify(sig, "native datA", 11, cert));

		assertEquals(0, ic.signData("native data"));
		assertEquals(0, ic.verifySign(ic.strResult, "native data", 11, cert));
		assertEquals(39, ic.verifySign(ic.strResult, "native datA", 11, cert));
		assertEquals(0, ic.verifySign(ic.strResult, "native data"));
		assertEquals(39, ic.verifySign(ic.strResult, "native datA"));
		assertEquals(0, ic.signData("attached", 0, "SHA1withRSA", null, 1 | 2));
		assertEquals(0, ic.verifySign(ic.strResult));
	}

	@Test
	public void signFileAndVerifyFile() throws Exception {
		File f = StandIn.tempFile("file content".getBytes());
		assertEquals(0, ic.signFile(f.getPath()));
		assertEquals(0, ic.verifySignFile(ic.strResult, f.getPath(), cert));
	}

	@Test
	public void envelope() {
		assertEquals(0, ic.envelopData(cert, "native envelope"));
		assertEquals(0, ic.unenvelopData(ic.strResult));
		assertEquals("native envelope", ic.strResult);
	}

	@Test
	public void serverSideOfTheHandshake() {
		isc.authclt.IscJcrypt client = new isc.authclt.IscJcrypt();
		assertEquals(0, client.openDevice("ECC2"));
		assertEquals(0, client.clientHello(0));
		// serverHello returns the server random and leaves the reply for the client in strResult;
		// the random is kept for serverAuth because strResult is overwritten by then.
		String serverRandom = ic.serverHello(client.strResult);
		assertEquals(0, ic.errCode);
		assertEquals(0, client.clientAuth(ic.strResult));
		assertEquals(0, ic.serverAuth(client.strResult, serverRandom));
		assertEquals("验证客户身份--操作成功", ic.errMsg);
		client.closeDevice();
	}

	@Test
	public void mainPrintsItsLine() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a throwing main does not
		// leave later output going into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			IscJcrypt.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("dsfdsfkdslkdslkf=testtest"));
	}
}
