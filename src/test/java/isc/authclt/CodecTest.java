/*
 * Checks CryptPro's wire encoding without a server: the 32-byte PackHeader, typed Template lists,
 * the 4- or 8-byte command head, error codes read from a reply, and the MAC over header plus data.
 * Each test encodes, decodes and compares field by field.
 */
package isc.authclt;

import static isc.authclt.CryptProHead.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CodecTest {
	private final CryptPro cp = new CryptPro();

	@Test
	public void packHeaderRoundTrip() {
		PackHeader h = new PackHeader();
		h.setPackMark((short) 0x504b);
		h.setPackVer((byte) 2);
		// 0x8000 does not fit a positive short, so the read-back value is masked with 0xffff at
		// the check below.
		h.setPackLen((short) 0x8000);
		h.setDataLen((short) 100);
		h.setPackNum(7);
		h.setPackMac(0x1234abcd);
		h.setPackLenH((short) 1);
		byte[] b = h.toByteBuffer().array();
		assertEquals(32, b.length);
		assertEquals(0x50, b[0]);
		// The mark is written big-endian, high byte first.
		assertEquals(0x4b, b[1]);
		PackHeader r = new PackHeader(b);
		assertEquals(0x504b, r.getPackMark());
		assertEquals(2, r.getPackVer());
		assertEquals(0x8000, r.getPackPackLen() & 0xffff);
		assertEquals(100, r.getDataLen());
		assertEquals(7, r.getPackNum());
		assertEquals(0x1234abcd, r.getPackMac());
		assertEquals(1, r.getPackLenH());
	}

	@Test
	public void shortHeaderArrayLeavesFieldsZero() {
		// An array one byte shorter than the 32-byte header is not parsed, so every field stays
		// zero.
		assertEquals(0, new PackHeader(new byte[31]).getPackMark());
	}

	@Test
	public void templatesRoundTrip() {
		// 40000 bytes is above the signed-short limit of 32767, so the template length must
		// survive wider than a short.
		byte[] big = new byte[40000];
		big[39999] = 9;
		Template[] t = { new Template(CKA_TYPE_INT4, null, -5), new Template(CKA_TYPE_IN_PTR, "abc".getBytes(), 3),
				new Template(CKA_TYPE_OUT_BUF, new byte[1], 0x20000), new Template(CKA_TYPE_OUT_PTR, new byte[] { 1, 2 }, 2),
				new Template(CKA_TYPE_IN_PTR, big, big.length), new Template(CKA_TYPE_IN_PTR, null, 0) };
		byte[] buf = cp.Crypt_PutTemplateToBuffer(t, t.length);
		Template[] r = new Template[6];
		int[] n = new int[1];
		assertEquals(0, cp.CryptGetTemplateFromBuffer(buf, buf.length, r, n));
		assertEquals(6, n[0]);
		assertEquals(-5, r[0].valueLen);
		assertArrayEquals("abc".getBytes(), r[1].bValue);
		assertEquals(CKA_TYPE_OUT_BUF, r[2].type);
		assertEquals(0x20000, r[2].valueLen);
		assertArrayEquals(new byte[] { 1, 2 }, r[3].bValue);
		assertArrayEquals(big, r[4].bValue);
		assertNull(r[5].bValue);
	}

	@Test
	public void headBothLengthForms() {
		byte[] shortHead = cp.encode_head(0x28, 0, 0x12345);
		// 0x12345 still fits the 4-byte head.
		assertEquals(4, shortHead.length);
		Packet p = cp.decode_head(shortHead);
		assertEquals(0x28, p.cmd);
		assertEquals(0, p.flags);
		assertEquals(0x12345, p.len);

		byte[] longHead = cp.encode_head(0x44, 0, 0x01000001);
		// 0x01000001 is 2^24 + 1 and gets the 8-byte form.
		assertEquals(8, longHead.length);
		assertEquals(0x01000001, cp.decode_head(longHead).len);

		// A nonzero error flag survives encoding and decoding along with the length.
		Packet err = cp.decode_head(cp.encode_head(CMD_Crypt_Login, 1, 8));
		assertNotEquals(0, err.flags);
		assertEquals(8, err.len);
	}

	@Test
	public void errorCodeWithHighByteIsPositive() {
		RecvData rd = new RecvData();
		// The code is read big-endian from the first four bytes. Byte 168 is -88 as a signed Java
		// byte, so it must be masked to give 168.
		rd.setRecvData(new byte[] { 0, 0, 0, (byte) 168, 0, 0, 0, 0 });
		rd.setReceiveLen(8);
		assertEquals(168, cp.GetErrorFromBuffer(rd));
		assertEquals(168, rd.getErrCode());
	}

	@Test
	public void macOverloadsAgreeAndSeeChanges() {
		PackHeader h = new PackHeader();
		h.setPackMark((short) 0x504b);
		ByteBuffer head = h.toByteBuffer();
		byte[] data = new byte[16];
		data[5] = 3;
		// The cast chooses the byte[] overload; the ByteBuffer overload over the same bytes must
		// give the same MAC.
		int m = cp.makeMac(head, data, 16, (byte[]) null);
		assertEquals(m, cp.makeMac(head, ByteBuffer.wrap(data), 16, (byte[]) null));
		data[5] = 4;
		assertNotEquals(m, cp.makeMac(head, data, 16, (byte[]) null));
		// A non-null 8-byte last argument also changes the MAC.
		assertNotEquals(m, cp.makeMac(head, data, 16, new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 }));
	}
}
