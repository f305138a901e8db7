/*
 * Checks AuthClient's local Crypt_Hash against fixed SM3 results and the JCA MessageDigest. It
 * also checks Crypt_HashFile over a temporary file and IscJcrypt.digestData with hex, Base64 and
 * SM3 output. None of these tests need a server.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Test;

public class LocalDigestTest {
	private final AuthClient ac = new AuthClient();

	@Test
	public void sm3OfAbc() {
		// Hash of "abc", fixed as the expected SM3 result.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				ac.byteToHex(ac.Crypt_Hash("abc".getBytes(), "GBSM3")));
	}

	@Test
	public void sm3OverTwoBlocksAndPrefix() {
		// Exactly 64 bytes still needs padding, so (64+9+63)/64 gives 2 blocks, 128 bytes.
		byte[] abcd = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes();
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				ac.byteToHex(ac.Crypt_Hash(abcd, "GBSM3")));
		byte[] longer = "abcXYZ".getBytes();
		// The length argument hashes only a prefix: the first 3 bytes of "abcXYZ" hash as "abc".
		assertArrayEquals(ac.Crypt_Hash("abc".getBytes(), "GBSM3"), ac.Crypt_Hash(longer, "GBSM3", 3));
	}

	@Test
	public void jcaDigests() throws Exception {
		byte[] data = "hello".getBytes();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), ac.Crypt_Hash(data, "SHA1"));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), ac.Crypt_Hash(data, "MD5"));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("he".getBytes()), ac.Crypt_Hash(data, "MD5", 2));
		// An unknown name gives null, not an error code.
		assertNull(ac.Crypt_Hash(data, "NOPE"));
	}

	@Test
	public void hashFile() throws Exception {
		byte[] data = new byte[10000];
		// A nonzero last byte makes the digest depend on the file being read through to its end.
		data[9999] = 1;
		File f = StandIn.tempFile(data);
		RecvData rd = new RecvData();
		assertEquals(0, ac.Crypt_HashFile(f.getPath(), CryptProHead.CRYPT_ALGID_SHA1, rd));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), rd.getRecvData());
		assertEquals(20, rd.getRecvLen());
		// An unsupported id returns 57 and a missing file returns 13.
		assertEquals(57, ac.Crypt_HashFile(f.getPath(), 999, rd));
		assertEquals(13, ac.Crypt_HashFile(f.getPath() + ".missing", CryptProHead.CRYPT_ALGID_SHA1, rd));
	}

	@Test
	public void digestDataHexAndBase64() {
		IscJcrypt ic = new IscJcrypt();
		assertEquals(0, ic.digestData("abc"));
		// With no algorithm given, digestData gives SHA-1 in hex, and lenResult[0] holds the 20
		// digest bytes.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ic.strResult);
		assertEquals(20, ic.lenResult[0]);
		assertEquals(0, ic.digestData("abc", 0, "SHA1", 0x400000));
		// Flag 0x400000 returns the same SHA-1 digest as Base64.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", ic.strResult);
		// With a length of 3, "616263" is read as hex for the bytes of "abc", so the digest
		// matches the one above.
		assertEquals(0, ic.digestData("616263", 3, "SHA1"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ic.strResult);
		assertEquals(0, ic.digestData("abc", 0, "GBSM3"));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", ic.strResult);
	}

	@Test
	public void digestDataEmptyInput() {
		IscJcrypt ic = new IscJcrypt();
		assertEquals(9, ic.digestData(""));
		// Empty input returns 9, and errMsg names the digest operation and a data length error.
		assertEquals("数据摘要--数据长度错误", ic.errMsg);
	}
}
