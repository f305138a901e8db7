package isc.authclt;

/**
 * Decoded packet head: command, error flag and payload length.
 */
class Packet {
	int cmd;
	int flags;
	int len;
}
