package isc.authclt;

/**
 * Container settings used to open and log in a pool socket.
 */
public class SlotData {
	public String szContainer;
	public String szProvider;
	public int dwProvType;
	public int dwFlags;
	public int slot_id;
	public StringBuffer user_pin = new StringBuffer();

	public SlotData() {
		clear();
	}

	public void clear() {
		szContainer = "";
		szProvider = "";
		dwProvType = 0;
		dwFlags = 0;
		slot_id = 0;
		user_pin.setLength(0);
	}
}
