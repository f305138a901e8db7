package isc.authclt;

/**
 * One typed field of a request or reply: 4 int (value in valueLen), 5 input bytes,
 * 6 output-buffer size, 7 output bytes.
 */
public class Template {
	public int type;
	public byte[] bValue;
	public int valueLen;

	public Template() {
	}

	public Template(int type, byte[] bValue, int valueLen) {
		this.type = type;
		this.bValue = bValue;
		this.valueLen = valueLen;
	}
}
