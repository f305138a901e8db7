package isc.authclt;

/**
 * Decoded packet head: command, error flag and payload length.
 */
public class Packet {
	public int cmd;
	public int flags;
	public int len;
}
