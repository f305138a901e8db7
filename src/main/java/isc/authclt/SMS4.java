package isc.authclt;

/**
 * Placeholder for the PIN transform: the project keeps its stored PIN hidden, and no cipher
 * is written here. sms4 returns its input unchanged, so the PIN is sent as configured.
 */
public class SMS4 {
	public String sms4(String input, int mode, int flag) {
		return input;
	}
}
