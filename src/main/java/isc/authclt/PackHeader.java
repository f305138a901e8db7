package isc.authclt;

import java.nio.ByteBuffer;

/**
 * 通讯报文中的包头
 *
 */
public class PackHeader  {
	
	/**
	 * Fields are declared in wire order; the byte offsets are listed at size.
	 */
	private short packMark; //包标志	 
	private byte packVer;	 //包版本
	private byte packFlag; //数据包标识
	/**
	 * Lengths are signed shorts, so a stored 0x8000 reads back as -32768. Mask with & 0xFFFF
	 * before using one as a count.
	 */
	private short packLen; //包长度
	private short dataLen; //数据长度
	private int packNum; //包序号
	private int packMac; //MAC
	private int sendTime; //客户端发送时间
	private int recvTime; //客户端收到时间
	private int respTime; //服务发送时间
	private short packLenH; //包长度高位
	private short dataLenH; //数据长度高位
	
	/**
	 * 2+1+1+2+2 + 5×4 + 2+2 = 32 bytes. The offsets are: mark 0, ver 2, flag 3, packLen 4, dataLen
	 * 6, packNum 8, MAC 12, send 16, recv 20, resp 24, packLenH 28, dataLenH 30. A new field means
	 * changing this value, toByteBuffer and every absolute index together.
	 */
	private final static int size=32;//包头长度
	
	
	public PackHeader(){
		packMark=0; //包标志	 
		packVer=0;	 //包版本
		packFlag = 0; //数据包标识
		packLen = 0; //包长度
		dataLen = 0; //数据长度
		packNum = 0; //包序号
		packMac= 0; //MAC
		sendTime = 0; //客户端发送时间
		recvTime =0; //客户端收到时间
		respTime = 0; //服务发送时间
		packLenH = 0; //包长度高位
		dataLenH = 0;
	}
	
	/**
	 * A null array fails inside ByteBuffer.wrap before any check runs. An array shorter than 32
	 * bytes leaves every field 0, and bytes past 32 are ignored. Reads use absolute indexes, so
	 * the call order does not matter.
	 */
	public PackHeader(byte[] b){
		ByteBuffer bu=ByteBuffer.wrap(b);
		
		getPackMark(bu);
		getPackVer(bu);
		getPackFlag(bu);
		getPackPackLen(bu);
		getDataLen(bu);
		getPackNum(bu);
		getPackMac(bu);
		getSendTime(bu);
		getRecvTime(bu);
		getRespTime(bu);
		getPackLenH(bu);
		getDataLenH(bu);
		
	}
	
	public static int toSize() {
		return size; 
	}

	/**
	 * After the puts, position is 32, equal to the limit. Call flip() or use array() before
	 * reading the buffer or writing it out relatively.
	 */
	public ByteBuffer toByteBuffer(){
		ByteBuffer b=ByteBuffer.allocate(PackHeader.toSize());	
		
		b.putShort(packMark);
		b.put(packVer);
		b.put(packFlag);
		b.putShort(packLen);
		b.putShort(dataLen);
		b.putInt(packNum);
		b.putInt(packMac);
		b.putInt(sendTime);
		b.putInt(recvTime);
		b.putInt(respTime);
		b.putShort(packLenH);
		b.putShort(dataLenH);
		
		return b;
	}
	
	/**
	 * 设置包标志
	 * @param packMark
	 */
	public void setPackMark(short packMark){
		this.packMark=packMark;
	}
	
	/**
	 * 设置版本
	 * @param packVer
	 */
	public void setPackVer(byte packVer){
		this.packVer=packVer;
	}
	
	/**
	 * 打包数据包标志
	 * @param b
	 */
	public void setPackFlag(byte b) {
		this.packFlag = b;
		
	}

	/**
	 * 打包包长度
	 * @param packLen
	 */
	
	public void setPackLen(short packLen) {
		this.packLen = packLen;
	}

	/**
	 * 打包数据长度
	 * @param dataLen
	 */
	
	public void setDataLen(short dataLen) {
		this.dataLen = dataLen;
	}

	/**
	 * 设置包序号
	 * @param num
	 */
	public void setPackNum(int num) {
		this.packNum = num;
	}

	/**
	 * 设置MAC
	 * @param mac
	 */
	public void setPackMac(int mac) {
		this.packMac = mac;
	}


	/**
	 * 设置客户端发送时间
	 * @param i
	 */
	public void setSendTime(int i) {
		this.sendTime=i;
	}

	/**
	 * 设置客户端收到服务发送时间
	 * @param i
	 */
	public void setRecvTime(int i){
		this.recvTime=i;
	}

	/**
	 * 设置服务端发送时间
	 * @param i
	 */
	public void setRespTime(int i) {
		this.respTime=i;
	}

	/**
	 * 设置数据长度高位
	 * @param s
	 */
	public void setDataLenH(short s) {
		this.dataLenH=s;
	}

	/**
	 * 设置包长度高位
	 * @param s
	 */
	public void setPackLenH(short s) {
		this.packLenH=s;
	}

	/**
	 * 获取包标志
	 * @return
	 */
	private short getPackMark(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packMark=b.getShort(0);
		return packMark;
	}
	
	/**
	 * 获取版本
	 * @return
	 */
	private byte getPackVer(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packVer=b.get(2);
		return packVer;
	}
	
	/**
	 * 解析数据包标志
	 * @param b
	 * @return
	 */
	private byte getPackFlag(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packFlag = b.get(3);
		return packFlag;
	}

	/**
	 * 获取包长度
	 * @param b
	 * @return
	 */

	private short getPackPackLen(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packLen=b.getShort(4);
		return packLen;
	}

	/**
	 * 获取数据长度
	 * @param b
	 * @return
	 */
	private short getDataLen(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.dataLen=b.getShort(6);
		return dataLen;
	}

	/**
	 * 获得包序号
	 * @param b
	 * @return
	 */	
	private int getPackNum(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packNum=b.getInt(8);
		return packNum;
	}

	/**
	 * 获取MAC
	 * @param b
	 * @return
	 */
	private int getPackMac(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packMac=b.getInt(12);
		return packMac;
	}

	/**
	 * 获取客户端发送时间
	 * @param b
	 * @return
	 */
	private int getSendTime(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.sendTime=b.getInt(16);
		return sendTime;
	}
	
	/**
	 * 获取客户端收到服务发送时间
	 * @param b
	 * @return
	 */	
	private int getRecvTime(ByteBuffer b){
		if(b!=null&&b.limit()>=PackHeader.size)
			this.recvTime=b.getInt(20);
		
		return recvTime;
	}
	
	/**
	 * 获取服务端发送时间
	 * @param b
	 * @return
	 */	
	private int getRespTime(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.respTime=b.getInt(24);
		return respTime;
	}

	/**
	 * 获取包长高位
	 * @param b
	 * @return
	 */
	private int getPackLenH(ByteBuffer b) {
		// Returns int but reads a signed short, so 0xFFFF in the buffer becomes -1, not 65535.
		if(b!=null&&b.limit()>=PackHeader.size)
			this.packLenH=b.getShort(28);
		return packLenH;
	}

	/**
	 * 获取包数据高位
	 * @param b
	 * @return
	 */
	private int getDataLenH(ByteBuffer b) {
		if(b!=null&&b.limit()>=PackHeader.size)
			this.dataLenH=b.getShort(30);
		return dataLenH;
	}
	
	public short getPackMark() {
		return packMark;
	}

	public byte getPackVer() {
		return packVer;
	}

	public byte getPackFlag() {
		return packFlag;
	}

	public short getPackPackLen() {
		return packLen;
	}

	public short getDataLen() {
		return dataLen;
	}

	public int getPackNum() {
		return packNum;
	}

	public int getPackMac() {
		return packMac;
	}

	public int getSendTime() {
		return sendTime;
	}

	public int getRecvTime() {
		return recvTime;
	}

	public int getRespTime() {
		return respTime;
	}

	public short getPackLenH() {
		return packLenH;
	}

	public short getDataLenH() {
		return dataLenH;
	}

	public static void main(String[] args){
		
		
		PackHeader p=new PackHeader();
	
		p.setPackMac(1213);
		ByteBuffer b=p.toByteBuffer();
		// 1213 is 0x4bd, so this prints 4bd; the absolute read at index 12 works even though
		// position is already 32. The next line prints 0, since the version was never set.
		System.out.println(Integer.toHexString(p.getPackMac(b)));
		System.out.println(p.getPackVer(b));
	}

}
