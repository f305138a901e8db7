/*
 * Holds one receive result: two byte-array slots, each with a separately set length, plus a pack
 * number and an error code. Setters fill it, getters read it, and clean() resets every field so
 * the instance can be reused.
 */
package isc.authclt;

/**
 * 网络接收数据
 *
 */
public class RecvData {
	private int packNo = 0;
	private int recvLen = 0;
	private int recvLen1 = 0;
	private byte recvData[] = null;
	private byte recvData1[] = null;
	private int errCode = 0;

	public RecvData() {
	}
	/**
	 * Stores a copy, so later changes to data do not show here; a null argument leaves the
	 * previous array in place.
	 */
	public void setRecvData(byte data[]){
		if (data != null)
			this.recvData = data.clone();
	}
	/**
	 * Copies data[offset..offset+len-1]; a negative len, a range past data.length or a null data
	 * array throws.
	 */
	public void setRecvData(byte data[], int offset, int len){
		this.recvData = new byte[len];
		System.arraycopy(data, offset, this.recvData, 0, len);
	}
	public void setRecvData(byte data[], int len){
		this.recvData = new byte[len];
		System.arraycopy(data, 0, this.recvData, 0, len);
	}
	public void setRecvData1(byte data[]) {
		if (data != null)
			this.recvData1 = data.clone();
	}

	public void setRecvData1(byte data[], int offset, int len) {
		this.recvData1 = new byte[len];
		System.arraycopy(data, offset, this.recvData1, 0, len);
	}
	public void setRecvData1(byte data[], int len) {
		this.recvData1 = new byte[len];
		System.arraycopy(data, 0, this.recvData1, 0, len);
	}
	/**
	 * Not tied to the array length; the data setters never update it.
	 */
	public void setReceiveLen(int len) {
		this.recvLen = len;
	}
	
	public void setReceiveLen1(int len){
		this.recvLen1 = len;
	}
	public void setPackNo(int packNo) {
		this.packNo = packNo;
	}
	public void setErrCode(int err) {
		this.errCode = err;
	}
	
	public int getPackNo(){
		return packNo;
	}
	
	public int getRecvLen1(){
		return recvLen1;
	}

	public int getRecvLen() {
		return recvLen;
	}

	/**
	 * Returns the stored array itself, so a caller's writes change this object.
	 */
	public byte[] getRecvData() {
		return recvData;
	}
	public byte[] getRecvData1() {
		return recvData1;
	}

	public int getErrCode() {
		return errCode;
	}
	public void clean(){
		packNo = 0;
		recvLen = 0;
		recvLen1 = 0;
		recvData = null;
		recvData1= null;
		errCode =0;
	}
	
	public static void main(String args[]){
		byte[] a=new byte[8];
		for(int i=0;i<8;i++)
			a[i]=(byte)i;
		
	}
}
