package isc.authclt;

/**
 * Reentrant lock: the holder may take it again and must free it as often.
 */
public class BusyFlag {
	private Thread busyflag = null;
	private int busycount = 0;

	public synchronized void getBusyFlag() {
		while (busyflag != null && busyflag != Thread.currentThread()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		busyflag = Thread.currentThread();
		busycount++;
	}

	public synchronized void freeBusyFlag() {
		if (busyflag == Thread.currentThread()) {
			busycount--;
			if (busycount == 0) {
				busyflag = null;
				notify();
			}
		}
	}
}
