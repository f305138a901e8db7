/*
 * Exercises the isc.authclt IscJcrypt and AuthClient calls for signing, verifying, digests and
 * envelopes against the local server that StandIn starts once per JVM. Before each test the device
 * "Slot1" is opened and certificate 2 is read into cert, which the verify calls then take. The
 * device is closed after each test. Each call returns 0 on success and leaves its output in
 * ic.strResult, so a result is copied out of strResult before the next call overwrites it.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignTest {
	private final IscJcrypt ic = new IscJcrypt();
	private String cert;

	@BeforeClass
	public static void server() throws Exception {
		// StandIn.start creates the server only on its first call, so this class and
		// NativeIscJcryptTest share one server in the same JVM.
		StandIn.start();
	}

	@Before
	public void open() {
		assertEquals(0, ic.openDevice("Slot1"));
		assertEquals(0, ic.readCert(2));
		cert = ic.strResult;
	}

	@After
	public void close() {
		ic.closeDevice();
	}

	@Test
	public void signPlainDataThenVerify() {
		assertEquals(0, ic.sign("hello world", 0, null, 0));
		String sig = ic.strResult;
		// A one-character change ("worle") must fail with 39, the code the server answers when a
		// signature does not verify.
		assertEquals(0, ic.verify(sig, "hello world", 11, cert));
		assertEquals(39, ic.verify(sig, "hello worle", 11, cert));
	}

	@Test
	public void signHexDataInBase64ThenVerify() {
		// With 0x400000 the data is hex text and the result is Base64: the ten hex characters
		// count as 5 bytes, and the verify below checks the signature against the plain five-byte
		// "hello".
		assertEquals(0, ic.sign("68656c6c6f", 5, "MD5withRSA", 0x400000));
		String sig = ic.strResult;
		assertEquals(0, ic.verify(sig, "hello", 5, cert, 0, "MD5withRSA"));
	}

	@Test
	public void signDigestThenVerifyAgainstData() {
		assertEquals(0, ic.digestData("hello"));
		// With 0x10 the input is an already computed digest. Its length of 20 is the SHA-1 size in
		// bytes, not the 40 hex characters of the string, and the verify then checks it against
		// the original data.
		assertEquals(0, ic.sign(ic.strResult, 20, "SHA1withRSA", 0x10));
		assertEquals(0, ic.verify(ic.strResult, "hello", 5, cert));
		assertEquals(0, ic.digestData("hello", 0, "SHA1", 0x400000));
		assertEquals(0, ic.sign(ic.strResult, 20, "SHA1withRSA", 0x10 | 0x400000));
		assertEquals(0, ic.verify(ic.strResult, "hello", 5, cert));
	}

	@Test
	public void signDataWithAndWithoutTheData() {
		assertEquals(0, ic.signData("signed text", 0, "SHA1withRSA"));
		assertEquals(0, ic.verifySign(ic.strResult, "signed text", 11, cert));
		assertEquals(39, ic.verifySign(ic.strResult, "signed texT", 11, cert));
		// Flags 1 | 2 with a signing time; the verify just after passes no data and no certificate
		// and still expects 0.
		assertEquals(0, ic.signData("signed text", 0, "SHA1withRSA", "20160825 09:05:59", 1 | 2 | 0x400000));
		assertEquals(0, ic.verifySign(ic.strResult, null, 0, null));
	}

	@Test
	public void signFileThenVerifyFile() throws Exception {
		// 5000 zero bytes; appending one byte below must turn the same signature into 39.
		File f = StandIn.tempFile(new byte[5000]);
		assertEquals(0, ic.signFile(f.getPath(), "SHA1withRSA"));
		String signed = ic.strResult;
		assertEquals(0, ic.verifySignFile(signed, f.getPath(), cert));
		FileOutputStream out = new FileOutputStream(f, true);
		out.write(1);
		out.close();
		assertEquals(39, ic.verifySignFile(signed, f.getPath(), cert));
	}

	/**
	 * Each digestData("") fails with 9, and the call after it must still succeed, so a failure
	 * leaves nothing behind that breaks the next sign, verify, envelope or file call.
	 */
	@Test
	public void earlierFailureDoesNotStopTheNextCall() throws Exception {
		assertEquals(0, ic.sign("pay 100", 0, null, 0));
		String sig = ic.strResult;
		assertEquals(9, ic.digestData(""));
		assertEquals(0, ic.verify(sig, "pay 100", 7, cert));
		assertEquals(9, ic.digestData(""));
		assertEquals(0, ic.envelopData(cert, "note"));
		assertEquals(0, ic.unenvelopData(ic.strResult));
		assertEquals("note", ic.strResult);
		assertEquals(9, ic.digestData(""));
		assertEquals(0, ic.EnvelopD9ing("1234567890", 3));
		assertEquals(0, ic.UnenvelopD9ing(ic.strResult, 0, new byte[64]));
		assertEquals("1234567890", ic.strResult);

		File f = StandIn.tempFile("file body".getBytes());
		assertEquals(0, ic.signFile(f.getPath(), "SHA1withRSA"));
		String signed = ic.strResult;
		assertEquals(9, ic.digestData(""));
		assertEquals(0, ic.verifySignFile(signed, f.getPath(), cert));

		// An unknown algorithm name gives 58 for verify and envelope alike, and a normal digest
		// right after still succeeds.
		assertEquals(58, ic.verify(sig, "pay 100", 7, cert, 0, "nope"));
		assertEquals(58, ic.envelopData(cert, "note", 0, "nope"));
		assertEquals(0, ic.digestData("note"));
	}

	@Test
	public void emptyInputs() {
		assertEquals(9, ic.sign("", 0, null, 0));
		assertEquals(9, ic.signData("", 0, "SHA1withRSA"));
		assertEquals(9, ic.signFile("", null));
		assertEquals(9, ic.verify("ab", "", 0, cert));
		assertEquals(9, ic.verifySign("", "a", 1, cert));
		assertEquals(9, ic.verifySignFile("ab", "", cert));
		assertEquals(58, ic.sign("a", 0, "nope", 0));
	}

	@Test
	public void authClientSignsLongDataAndDigests() throws Exception {
		// The same checks one level lower, through AuthClient byte-array calls that fill a
		// RecvData.
		AuthClient ac = new AuthClient();
		SocketData sd = ac.Crypt_OpenDevice("Slot1", "authclt", 1540, StandIn.PIN, 0);
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_ReadCert(sd, 2, rd));
		byte[] x509 = rd.getRecvData();
		byte[] data = new byte[3000];
		data[2999] = 7;
		// Algorithm id 6 over 3000 bytes; the JCA check below shows the signature is plain
		// SHA1withRSA over the data, verifiable with the certificate's public key.
		assertEquals(0, ac.Crypt_Sign(sd, data, data.length, 6, 2, rd));
		byte[] sig = rd.getRecvData();
		assertEquals(0, ac.Crypt_VerifySign(sd, data, data.length, 6, 32, sig, sig.length, x509, x509.length));
		Signature jca = Signature.getInstance("SHA1withRSA");
		jca.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(x509)));
		jca.update(data);
		assertTrue(jca.verify(sig));
		data[0] = 1;
		// Changing the first of the 3000 bytes makes the same signature fail with 39.
		assertEquals(39, ac.Crypt_VerifySign(sd, data, data.length, 6, 32, sig, sig.length, x509, x509.length));
		assertEquals(0, ac.Crypt_Sign(sd, data, data.length, 5, 2, rd));
		sig = rd.getRecvData();
		assertEquals(0, ac.Crypt_VerifySign(sd, data, data.length, 5, 32, sig, sig.length, x509, x509.length));

		byte[] hash = ac.Crypt_Hash("short".getBytes(), "SHA1");
		// A signature over the 20-byte SHA-1 digest of "short" must verify against the five
		// original bytes, as if id 6 had signed the data itself.
		assertEquals(0, ac.Crypt_SignHash(sd, hash, hash.length, 6, 2, rd));
		sig = rd.getRecvData();
		assertEquals(0, ac.Crypt_VerifySign(sd, "short".getBytes(), 5, 6, 32, sig, sig.length, x509, x509.length));

		assertEquals(0, ac.Crypt_DigestData(sd, "digested".getBytes(), 8, 0, 0, rd));
		byte[] info = rd.getRecvData();
		assertEquals(0, ac.Crypt_VerifyDigestedData(sd, "digested".getBytes(), 8, info, info.length));
		// The digest info from Crypt_DigestData, checked against data whose last byte changed,
		// gives 201.
		assertEquals(201, ac.Crypt_VerifyDigestedData(sd, "digestee".getBytes(), 8, info, info.length));
		ac.Crypt_CloseDevice(sd);
	}
}
