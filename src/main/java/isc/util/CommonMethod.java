package isc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions shared by the crypto classes.
 */
public class CommonMethod {

	/** Hex of the first len bytes. */
	public static String byteToHexStr(byte[] b, int len) {
		StringBuffer sb = new StringBuffer();
		if (b == null)
			return "";
		for (int i = 0; i < len && i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** The string's bytes followed by one 0 byte. */
	public static byte[] strToByte(String str) {
		byte[] src = str.getBytes();
		byte[] out = new byte[src.length + 1];
		System.arraycopy(src, 0, out, 0, src.length);
		return out;
	}

	/** The current time in the given SimpleDateFormat pattern. */
	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
