/*
 * Computes the 32-byte SM3 hash of the first len bytes of a byte array, all in memory. sm3Digest
 * pads the message into whole 64-byte blocks and feeds each block to compress in order. compress
 * updates an eight-word chaining state that starts from IV. The state is then written out
 * big-endian. No fields change between calls, so one instance can hash many messages.
 */
package isc.authclt;

/**
 * SM3 digest (GB/T 32905), 32 bytes.
 */
public class SM3Digest {
	/**
	 * Initial chaining value; sm3Digest clones it, so this shared array is never changed.
	 */
	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
			0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

	public byte[] sm3Digest(byte[] data, int len) {
		// The length is counted in bits and held in a long, so len * 8 cannot overflow int for
		// large inputs.
		long bitLen = (long) len * 8;
		// Adds room for the 0x80 marker and the 8-byte length, then rounds up to 64. For len 3,
		// (3+72)/64 = 1 block of 64 bytes. For len 55 the result is still 64, but for len 56 it
		// becomes 128.
		int padded = ((len + 9 + 63) / 64) * 64;
		byte[] msg = new byte[padded];
		System.arraycopy(data, 0, msg, 0, len);
		msg[len] = (byte) 0x80;
		// Writes the bit length big-endian into the last 8 bytes; the zeros between the marker and
		// the length come from the new array.
		for (int i = 0; i < 8; i++)
			msg[padded - 1 - i] = (byte) (bitLen >>> (8 * i));
		int[] v = IV.clone();
		for (int off = 0; off < padded; off += 64)
			compress(v, msg, off);
		byte[] out = new byte[32];
		for (int i = 0; i < 8; i++) {
			out[4 * i] = (byte) (v[i] >>> 24);
			out[4 * i + 1] = (byte) (v[i] >>> 16);
			out[4 * i + 2] = (byte) (v[i] >>> 8);
			out[4 * i + 3] = (byte) v[i];
		}
		return out;
	}

	private static int p0(int x) {
		return x ^ Integer.rotateLeft(x, 9) ^ Integer.rotateLeft(x, 17);
	}

	private static int p1(int x) {
		return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
	}

	private static void compress(int[] v, byte[] b, int off) {
		int[] w = new int[68];
		int[] w1 = new int[64];
		for (int j = 0; j < 16; j++) {
			int p = off + 4 * j;
			w[j] = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
		}
		// Message expansion fills words 16..67 from earlier words; w1 then pairs each word with
		// the one four places on.
		for (int j = 16; j < 68; j++)
			w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
					^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		for (int j = 0; j < 64; j++)
			w1[j] = w[j] ^ w[j + 4];
		int a = v[0], bb = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
		for (int j = 0; j < 64; j++) {
			// Rounds 0..15 use the first constant and the XOR-only boolean functions; rounds
			// 16..63 use the second constant and the majority and choose functions.
			int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j % 32), 7);
			int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
			int ff = j < 16 ? a ^ bb ^ c : (a & bb) | (a & c) | (bb & c);
			int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
			int tt1 = ff + d + ss2 + w1[j];
			int tt2 = gg + h + ss1 + w[j];
			d = c;
			c = Integer.rotateLeft(bb, 9);
			bb = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = p0(tt2);
		}
		// Feed-forward: the round output is XORed into the incoming state rather than replacing
		// it.
		v[0] ^= a; v[1] ^= bb; v[2] ^= c; v[3] ^= d;
		v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
	}
}
