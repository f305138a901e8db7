/*
 * Checks that Crypt_GetErrorMsg maps codes to their Chinese messages, such as signature check
 * failed for 39 and PIN check failed for 168.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptErrorTest {
	@Test
	public void tableEntry() {
		assertEquals("签名验证错误", CryptError.Crypt_GetErrorMsg(39));
		assertEquals("口令验证错误", CryptError.Crypt_GetErrorMsg(168));
	}

	@Test
	public void networkRangePlainAndOffset() {
		assertEquals("网络通信错误", CryptError.Crypt_GetErrorMsg(10000));
		// 11030 with 0x30000000 added still gives the network error, as plain 10000 does.
		assertEquals("网络通信错误", CryptError.Crypt_GetErrorMsg(0x30000000 + 11030));
	}

	@Test
	public void retryCounterInLowNibble() {
		// 940598211 is 0x381063C3, and its low nibble 3 appears in the message as three retries
		// left.
		assertEquals("口令验证错误,你还有3次重试机会", CryptError.Crypt_GetErrorMsg(940598211));
	}

	@Test
	public void usbKeyCode() {
		assertEquals("USBKEY未插入", CryptError.Crypt_GetErrorMsg(0x3810000c));
	}

	@Test
	public void unknownCodes() {
		assertEquals("未知错误", CryptError.Crypt_GetErrorMsg(20));
		assertEquals("未知错误", CryptError.Crypt_GetErrorMsg(256));
		// Codes with no entry, negatives included, give the unknown-error text.
		assertEquals("未知错误", CryptError.Crypt_GetErrorMsg(-1));
	}
}
