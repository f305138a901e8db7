/*
 * Runs cipher, envelope and session-key calls against the StandIn server. Each test opens a device
 * on container ECC2 beforehand and closes it afterwards. Results come back through IscJcrypt's
 * strResult as hex, or through RecvData, and each round trip is checked against the original
 * input.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CipherTest {
	private final IscJcrypt ic = new IscJcrypt();
	/**
	 * Key material of 24 bytes, passed unchanged to every algorithm below.
	 */
	private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	@Before
	public void open() {
		assertEquals(0, ic.openDevice("ECC2"));
	}

	@After
	public void close() {
		ic.closeDevice();
	}

	@Test
	public void encryptThenDecrypt() {
		byte[] data = "secret data for the device".getBytes();
		// null exercises the default algorithm; each choice must decrypt back to the same hex.
		for (String alg : new String[] { null, "DES3_CBC", "GBSMS4_CBC" }) {
			assertEquals(0, ic.encrypt(data, KEY, alg));
			byte[] enc = ic.hexToByte(ic.strResult);
			assertNotEquals(ic.byteToHex(data), ic.strResult);
			assertEquals(0, ic.dencrypt(enc, KEY, alg));
			assertEquals(ic.byteToHex(data), ic.strResult);
		}
		// An algorithm name outside the accepted set returns 58 instead of encrypting.
		assertEquals(58, ic.encrypt(data, KEY, "AES"));
	}

	@Test
	public void envelopeToTheCertificate() {
		// Reads the certificate in slot 2 so the envelope can be addressed to it.
		assertEquals(0, ic.readCert(2));
		String cert = ic.strResult;
		assertEquals(0, ic.envelopData(cert, "enveloped message"));
		assertEquals(0, ic.unenvelopData(ic.strResult));
		assertEquals("enveloped message", ic.strResult);

		assertEquals(0, ic.envelopData(cert, "signed envelope", 0, "DES3_CBC", "SHA1withRSA", 0x400000));
		String env = ic.strResult;
		// Passing the certificate to unenvelopData handles the signed envelope made above.
		assertEquals(0, ic.unenvelopData(env, cert));
		assertEquals("signed envelope", ic.strResult);
		// Empty input, either to envelop or to open, returns 9.
		assertEquals(9, ic.envelopData(cert, ""));
		assertEquals(9, ic.unenvelopData(""));
	}

	@Test
	public void d9EnvelopeRoundTrip() {
		StringBuilder longer = new StringBuilder();
		for (int i = 0; i < 30; i++)
			longer.append("D9 data ");
		// A 10-character and a 240-character input both make the round trip.
		for (String data : new String[] { "1111111111", longer.toString() }) {
			assertEquals(0, ic.EnvelopD9ing(data, 3));
			assertEquals(0, ic.UnenvelopD9ing(ic.strResult, 0, new byte[64]));
			assertEquals(data, ic.strResult);
		}
		// Input "00" with mode 2 and a null buffer returns 88.
		assertEquals(88, ic.UnenvelopD9ing("00", 2, null));
	}

	@Test
	public void sessionKeys() {
		AuthClient ac = new AuthClient();
		SocketData sd = ic.getSocketData();
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_GenSecKey(sd, 307, 24, rd));
		// Crypt_GenSecKey returns the new key handle through getRecvLen, not as data.
		int handle = rd.getRecvLen();
		byte[] data = "session key data".getBytes();
		assertEquals(0, ac.Crypt_EncryptEx(sd, handle, data, data.length, 0, rd));
		byte[] enc = rd.getRecvData();
		assertEquals(0, ac.Crypt_DecryptEx(sd, handle, enc, enc.length, 0, rd));
		assertArrayEquals(data, rd.getRecvData());
		assertEquals(0, ac.Crypt_DestroyKey(sd, handle, rd));
		// A handle that has already been destroyed returns 43 on the second destroy.
		assertEquals(43, ac.Crypt_DestroyKey(sd, handle, rd));
	}

	@Test
	public void mainRunsThrough() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			IscJcrypt.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String printed = out.toString("UTF-8");
		// split with limit -1 yields one more piece than there are matches, so 4 pieces means main
		// printed "操作成功" (operation succeeded) exactly three times.
		assertEquals(printed, 4, printed.split("操作成功", -1).length);
	}
}
