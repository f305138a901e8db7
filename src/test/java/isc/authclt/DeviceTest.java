/*
 * Drives device calls against the StandIn server through both IscJcrypt and AuthClient. The
 * IscJcrypt tests share one instance that is closed after each test. The AuthClient tests open and
 * close their own SocketData. The certificate, public key, random, hash and status replies are
 * compared with values computed locally from the same certificate or data.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import isc.base64.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {
	private final AuthClient ac = new AuthClient();
	private final IscJcrypt ic = new IscJcrypt();

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	@After
	public void close() {
		ic.closeDevice();
	}

	@Test
	public void openOverloads() {
		// A null PIN is accepted here and still opens.
		assertEquals(0, ic.openDevice("Slot1", "authclt", 1540, null));
		assertEquals("Slot1", ic.getSocketData().getContainerName());
		assertEquals(0, ic.openDevice("ECC2", "authclt", 0));
		assertEquals("ECC2", ic.getSocketData().getContainerName());
		assertEquals(0, ic.openDevice("Slot1", "authclt"));
		assertEquals(0, ic.openDevice("ECC2"));
		assertEquals(0, ic.openDevice());
		// An application name other than authclt returns 34.
		assertEquals(34, ic.openDevice("Slot1", "other"));
		assertEquals(0, ic.closeDevice());
		// After closeDevice the instance holds no socket data.
		assertNull(ic.getSocketData());
	}

	@Test
	public void wrongPin() {
		assertEquals(168, ic.openDevice("Slot1", "authclt", 1540, "123456"));
		// errMsg prefixes the operation name, "open crypto device", to the table message for 168.
		assertEquals("打开加密设备--口令验证错误", ic.errMsg);
	}

	@Test
	public void readCertHexAndBase64() {
		assertEquals(0, ic.openDevice("Slot1"));
		assertEquals(0, ic.readCert(2));
		String hex = ic.strResult;
		// lenResult[0] holds the byte length, which is half the length of the hex string.
		assertEquals(hex.length() / 2, ic.lenResult[0]);
		assertEquals("Slot1", new X509Cert().getCertInfo(ic.hexToByte(hex), 27));
		// Flag 0x400000 returns the same certificate as Base64 instead of hex.
		assertEquals(0, ic.readCert(2, 0x400000));
		assertArrayEquals(ic.hexToByte(hex), Base64.decode(ic.strResult));
	}

	@Test
	public void publicKeyMatchesCertificate() throws Exception {
		SocketData sd = ac.Crypt_OpenDevice("Slot1", "authclt", 1540, StandIn.PIN, 0);
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_ReadCert(sd, 2, rd));
		byte[] cert = rd.getRecvData();
		assertEquals(0, ac.Crypt_ReadPublicKey(sd, 2, rd));
		// The reply must parse as an X.509-encoded RSA key, which is what X509EncodedKeySpec
		// expects.
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rd.getRecvData()));
		assertEquals(1024, key.getModulus().bitLength());
		// The key taken from the certificate must encode to the same bytes as the key read from
		// the device.
		assertEquals(0, ac.Crypt_GetUserPublicKey(sd, cert, cert.length, new byte[0], 0, rd));
		assertArrayEquals(key.getEncoded(), rd.getRecvData());
		ac.Crypt_CloseDevice(sd);
	}

	@Test
	public void randomAndServerHash() {
		SocketData sd = ac.Crypt_OpenDevice("ECC2", "authclt", 1540, StandIn.PIN, 0);
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_GenRandom(sd, 24, rd));
		assertEquals(24, rd.getRecvLen());
		byte[] data = "server digest".getBytes();
		assertEquals(0, ac.Crypt_Hash(sd, data, data.length, CryptProHead.CRYPT_ALGID_GB_SM3, rd));
		// The server's SM3 and SHA-1 digests must match the local Crypt_Hash of the same bytes.
		assertArrayEquals(ac.Crypt_Hash(data, "GBSM3"), rd.getRecvData());
		assertEquals(0, ac.Crypt_Hash(sd, data, data.length, CryptProHead.CRYPT_ALGID_SHA1, rd));
		assertArrayEquals(ac.Crypt_Hash(data, "SHA1"), rd.getRecvData());
		// An unsupported hash id returns 57.
		assertEquals(57, ac.Crypt_Hash(sd, data, data.length, 0x999, rd));
		ac.Crypt_CloseDevice(sd);
	}

	@Test
	public void certificateStatus() throws Exception {
		SocketData sd = ac.Crypt_OpenDevice("Slot1", "authclt", 1540, StandIn.PIN, 0);
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_ReadCert(sd, 2, rd));
		byte[] cert = rd.getRecvData();
		assertEquals(0, ac.Crypt_GetCertStatus(sd, cert, cert.length, 0, rd));
		// A good status reply carries the certificate's serial number as raw bytes.
		assertEquals(new IscJcrypt().getSerialnumber(ic.byteToHex(cert)), ic.byteToHex(rd.getRecvData()));
		// Flipping one bit in the last byte breaks the certificate, which returns 96.
		cert[cert.length - 1] ^= 1;
		assertEquals(96, ac.Crypt_GetCertStatus(sd, cert, cert.length, 0, rd));
		ac.Crypt_CloseDevice(sd);
	}
}
