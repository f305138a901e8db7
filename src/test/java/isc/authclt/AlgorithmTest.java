/*
 * Checks AuthClient's lookup tables between algorithm names, algorithm ids, digest names and
 * signature-to-hash ids, plus IscJcrypt's packing of time strings into bytes.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AlgorithmTest {
	private final AuthClient ac = new AuthClient();

	@Test
	public void namesToIds() {
		assertEquals(544, ac.Crypt_AlgNameToAlgId("SHA1"));
		assertEquals(6, ac.Crypt_AlgNameToAlgId("SHA1withRSA"));
		assertEquals(0x80001061, ac.Crypt_AlgNameToAlgId("SSF33"));
		assertEquals(1026, ac.Crypt_AlgNameToAlgId("GBSMS4_CBC"));
		// Lookup is case-sensitive: "sha1" maps to 58, while "SHA1" maps to 544.
		assertEquals(58, ac.Crypt_AlgNameToAlgId("sha1"));
	}

	@Test
	public void idsToDigestNames() {
		assertEquals("MD5", ac.getAlgorithm(528));
		assertEquals("SHA", ac.getAlgorithm(6));
		assertEquals("GBSM3", ac.getAlgorithm(33));
		// An id with no digest name gives null, not an empty string.
		assertNull(ac.getAlgorithm(1));
	}

	@Test
	public void signIdsToHashIds() {
		assertEquals(528, ac.Crypt_SignAlgIdToHashAlgId(5));
		// SHA1withRSA's id 6 maps to 544, the same id that "SHA1" has in namesToIds.
		assertEquals(544, ac.Crypt_SignAlgIdToHashAlgId(6));
		// A signature id with no hash maps to 0.
		assertEquals(0, ac.Crypt_SignAlgIdToHashAlgId(1));
		assertEquals(57, ac.Crypt_SignAlgIdToHashAlgId(0x40));
	}

	@Test
	public void timeConversions() {
		IscJcrypt ic = new IscJcrypt();
		byte[] t = ic.timeStrToByte("20160825 09:05:59");
		// Year 2016 is 0x07e0 in two big-endian bytes, followed by one byte each for month, day,
		// hour, minute and second.
		assertArrayEquals(new byte[] { 0x07, (byte) 0xe0, 8, 25, 9, 5, 59 }, t);
		assertEquals("20160825 09:05:59", ic.timeByteToStr(t));
	}
}
