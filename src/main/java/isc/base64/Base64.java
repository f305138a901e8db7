package isc.base64;

/**
 * Base64 text of byte arrays, and the check callers use to tell Base64 input from hex.
 */
public class Base64 {

	public static String encode(byte[] data, int len) {
		return java.util.Base64.getEncoder().encodeToString(copy(data, len));
	}

	/** Base64 with a CRLF after every 76 characters. */
	public static String encodeLfCr(byte[] data, int len) {
		return java.util.Base64.getMimeEncoder().encodeToString(copy(data, len));
	}

	/** Decodes Base64 text; line breaks are skipped. */
	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}

	/**
	 * True for Base64 text. A string made only of hex digits is hex, the library's default
	 * output, and so is not Base64.
	 */
	public static boolean isBase64String(String str) {
		if (str == null)
			return false;
		String s = str.replaceAll("[\r\n]", "");
		if (s.length() == 0 || s.length() % 4 != 0 || s.matches("[0-9a-fA-F]*"))
			return false;
		return s.matches("[A-Za-z0-9+/]+={0,2}");
	}

	/** 64 for Base64 text, 16 otherwise. */
	public static int getStringType(String str) {
		return isBase64String(str) ? 64 : 16;
	}

	private static byte[] copy(byte[] data, int len) {
		byte[] b = new byte[len];
		System.arraycopy(data, 0, b, 0, len);
		return b;
	}
}
