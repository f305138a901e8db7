/*
 * A Socket subclass that carries per-connection bookkeeping: a free/busy status, host and slot
 * indexes, a container name, an error code and a BusyFlag that lock and unlock delegate to. The
 * connecting constructors open the socket and store its input and output streams in public fields
 * for callers to use directly.
 */
package isc.authclt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketData extends Socket {

    private boolean status;
    public OutputStream os;
    public InputStream is;
    public short host_idx;
    public short slot_idx;
    private BusyFlag bf;
    private String containerName = "";
    private int errCode;

    /**
     * Leaves the socket unconnected with null streams, and starts slot_idx at 1.
     */
    public SocketData() {
        this.status = true;
        this.bf = new BusyFlag();
        this.os = null;
        this.is = null;
        this.host_idx = 0;
        this.slot_idx = 1;
        this.setContainerName("");
        this.errCode = 0;
    }

    public SocketData(String host, int port)
            throws java.net.UnknownHostException,
            IOException {
        super(host, port);
        // Here host_idx and slot_idx keep their default of 0, and containerName is empty.
        this.status = true;
        this.bf = new BusyFlag();
        this.is = getInputStream();
        this.os = getOutputStream();
    }

    // connects with a timeout and sets a soLinger of 0
    public SocketData(String host, int port, int socketTimeoutMS)
            throws java.net.UnknownHostException,
            IOException {
        this.status = true;
        this.bf = new BusyFlag();
        super.connect(new InetSocketAddress(host, port), socketTimeoutMS);
        // With a linger of 0, close resets the connection at once instead of waiting for unsent
        // data.
        super.setSoLinger(true, 0);
        this.is = getInputStream();
        this.os = getOutputStream();
    }

    public void setErrCode(int err) {
        this.errCode = err;
    }

    public int getErrCode() {
        return this.errCode;
    }

    /**
     * A status of true means free. It is tracked apart from the BusyFlag lock.
     */
    public boolean isFree() {
        return this.status;
    }

    public void setBusy() {
        this.status = false;
    }

    public void free() {
        this.status = true;
    }

    public void destroy() {
        try {
            // Any IOException from close is printed, not thrown.
            super.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void lock() {
        bf.getBusyFlag();
    }

    public void unlock() {
        bf.freeBusyFlag();
    }

    public static void main(String[] args) {
    }

    public void setContainerName(String name) {
        this.containerName = name;
    }

    public String getContainerName() {
        return this.containerName;
    }
}
