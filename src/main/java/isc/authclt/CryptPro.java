/*
 * Builds request packets for a remote cryptographic service, sends them over a socket connection,
 * and parses the replies. A request is a list of typed templates serialised into a length-prefixed
 * buffer and preceded by a 4- or 8-byte command header. That buffer is wrapped in a PackHeader,
 * zero-padded, checksummed and written to the socket's output stream. recvDataMac reads the reply
 * back, checking its mark, lengths and checksum. The caller then decodes the inner command header
 * and, when its flag byte is set, pulls an error code from the payload. OpenDevice runs one such
 * round trip and, only if it succeeds, a second one through login.
 */
package isc.authclt;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The unqualified CKA_TYPE_*, CMD_* and PACKMARK constants used below come from the two
 * implemented interfaces.
 */
public class CryptPro implements CryptProHead,CryptErrHead{
    private SocketPool socketPool;
    private int logLevel;

    public CryptPro(String ip, int port, Properties initProp) {
        socketPool=null;
        logLevel=1;
    }
    
    /**
     * Writes a timestamped line to standard output only while logLevel is nonzero; every
     * constructor sets it to 1.
     */
    private void debug(Object obj)
    {
    	if(logLevel!=0)
    		System.out.println(DateFormat.getDateTimeInstance().format(new Date()) + ":" + obj);
    }
    public CryptPro(){
        socketPool=null;
        logLevel=1;
    }

    public CryptPro(Socket socket1)
        throws IOException{
        socketPool=null;
        logLevel=1;
    }

    public void makeOutInPutStream(Socket socket1)
        throws IOException{
    }

    /**
     * The result is the command header followed by the template body. The header length counts
     * only the body. Example: one INT4 template gives an 8-byte body and the header [cmd, 0, 0,
     * 8], for 12 bytes in total.
     */
    public byte[] Crypt_Encode_Packet(int cmd, Template templates[], int count){
        byte templateinfo[] = null;
        int size = 0;
        if(count > 0)
            templateinfo = Crypt_PutTemplateToBuffer(templates, count);
        size = templateinfo.length;
        byte head[] = encode_head(cmd, 0, size);
        byte buff[] = new byte[size + head.length];
        System.arraycopy(head, 0, buff, 0, head.length);
        System.arraycopy(templateinfo, 0, buff, head.length, size);
        return buff;
    }

    /**
     * Wire layout is one count byte, then for each template a type byte, a length prefix and the
     * value. The sizes are measured in the first pass so the buffer can be allocated exactly once.
     */
    public byte[] Crypt_PutTemplateToBuffer(Template templates[], int count){
        int i = 0;
        int pos = 0;
        byte buffer[] = null;
        int lens[] = new int[20];
        int nLen = 0;
        // first pass: compute the encoded size of each template
        for(i = 0; i < count; i++){
            nLen = 0;
            if(templates[i].type == CKA_TYPE_INT4)
                nLen = 4;
            else
			if(templates[i].type == CKA_TYPE_OUT_BUF){
			    // An OUT_BUF carries no data, only a presence flag and the requested capacity: 3
			    // bytes when valueLen fits in 16 bits, 5 otherwise.
			    nLen = templates[i].valueLen >> 16 == 0 ? 3 : 5;
			} else
			if(templates[i].type == CKA_TYPE_OUT_PTR){
			    // An OUT_PTR has the same flag and capacity prefix, followed by the data itself
			    // when a buffer is supplied.
			    nLen = templates[i].valueLen >> 16 == 0 ? 3 : 5;
			    if(templates[i].bValue != null && templates[i].valueLen > 0)
			        nLen += templates[i].valueLen;
			} else
			if(templates[i].type == CKA_TYPE_IN_PTR)
			    nLen = templates[i].bValue == null ? 0 : templates[i].valueLen;
			else
			    break;
            // The sizes are kept so the second pass writes exactly the prefixes counted here.
            lens[i] = nLen;
            // Each entry costs a type byte plus a 2-byte length, or a 4-byte length once nLen
            // reaches 32767. For example, a 10-byte IN_PTR adds 13 bytes.
            if(nLen < 32767)
                pos += 3 + nLen;
            else
                pos += 5 + nLen;
        }
        // The extra byte holds the count written next. The cast keeps only its low 8 bits.
        buffer = new byte[pos + 1];
        buffer[0] = (byte)count;
        pos = 1;
        // second pass: write type, length and value of each template
        for(i = 0; i < count; i++){
            buffer[pos++] = (byte)templates[i].type;
            nLen = lens[i];
            if(nLen < 32767){
                buffer[pos++] = (byte)(nLen >> 8);
                buffer[pos++] = (byte)nLen;
            } else{
                // In the 4-byte length form the top bit of the first byte is set, which is what
                // CryptGetTemplateFromBuffer tests to choose the prefix width.
                buffer[pos++] = (byte)((nLen >> 24) | 0x80);
                buffer[pos++] = (byte)(nLen >> 16);
                buffer[pos++] = (byte)(nLen >> 8);
                buffer[pos++] = (byte)nLen;
            }
            int value;
            int len;
            int bufLen;
            switch(templates[i].type){
            case CKA_TYPE_INT4:{
                // An INT4 template keeps its number in valueLen, written big-endian in four bytes.
                value = templates[i].valueLen;
                buffer[pos++] = (byte)(value >> 24);
                buffer[pos++] = (byte)(value >> 16);
                buffer[pos++] = (byte)(value >> 8);
                buffer[pos++] = (byte)value;
                break;
            }

            case CKA_TYPE_IN_PTR:{
                len = templates[i].valueLen;
                if(templates[i].bValue == null)
                    len = 0;
                if(len > 0)
                    System.arraycopy(templates[i].bValue, 0, buffer, pos, len);
                pos += len;
                break;
            }

            case CKA_TYPE_OUT_BUF:{
                bufLen = templates[i].valueLen;
                if(bufLen >> 16 == 0){
                    // The flag byte is 1 when the caller supplied a buffer and 0 otherwise; a
                    // 2-byte capacity follows.
                    buffer[pos++] = templates[i].bValue != null ? (byte)1 : 0;
                    buffer[pos++] = (byte)(bufLen >> 8);
                    buffer[pos++] = (byte)bufLen;
                } else{
                    buffer[pos] = templates[i].bValue != null ? (byte)1 : 0;
                    // Setting bit 7 on the flag byte marks the 4-byte capacity form, matching the
                    // (value & 0x80) test in the decoder.
                    buffer[pos++] |= 0x80;
                    buffer[pos++] = (byte)(bufLen >> 24);
                    buffer[pos++] = (byte)(bufLen >> 16);
                    buffer[pos++] = (byte)(bufLen >> 8);
                    buffer[pos++] = (byte)bufLen;
                }
                break;
            }

            case CKA_TYPE_OUT_PTR:{
                bufLen = templates[i].valueLen;
                len = bufLen;
                if(len >> 16 == 0){
                    buffer[pos++] = templates[i].bValue != null ? (byte)1 : 0;
                    buffer[pos++] = (byte)(len >> 8);
                    buffer[pos++] = (byte)len;
                } else{
                    buffer[pos] = templates[i].bValue != null ? (byte)1 : 0;
                    buffer[pos++] |= 0x80;
                    buffer[pos++] = (byte)(bufLen >> 24);
                    buffer[pos++] = (byte)(bufLen >> 16);
                    buffer[pos++] = (byte)(bufLen >> 8);
                    buffer[pos++] = (byte)bufLen;
                }
                // The data bytes follow the capacity, so the receiver finds them right after the
                // flag and length it has just parsed.
                if(templates[i].bValue != null && bufLen > 0){
                    System.arraycopy(templates[i].bValue, 0, buffer, pos, bufLen);
                    pos += bufLen;
                    len += bufLen;
                }
                break;
            }
            }
        }
        return buffer;
    }

    /**
     * The short header is the command byte, one byte of flags or high length bits, and the low 16
     * length bits big-endian. A nonzero flags writes 255 and keeps only 16 bits of len. Example:
     * len 0x012345 with flags 0 gives [cmd, 0x01, 0x23, 0x45].
     */
    public byte[] encode_head(int cmd, int flags, int len){
        byte head[] = new byte[4];
        head[0] = (byte)cmd;
        head[1] = flags != 0 ? (byte)255 : 0;
        head[2] = (byte)(len >> 8 & 0xff);
        head[3] = (byte)(len & 0xff);
        // lengths that do not fit in the short header use the 8-byte form marked by 0xfe
        if(head[1] == 0)
            if(len < 0x00fe0000)
                head[1] = (byte)(len >> 16 & 0xff);
            else{
                byte longHead[] = new byte[8];
                longHead[0] = head[0];
                // A byte of -2 is 0xfe; 0xfe and 0xff are reserved markers, which is why the short
                // form stops at 0x00fe0000.
                longHead[1] = -2;
                longHead[2] = head[2];
                longHead[3] = head[3];
                longHead[4] = (byte)(len >> 24 & 0xff);
                longHead[5] = (byte)(len >> 16 & 0xff);
                longHead[6] = (byte)(len >> 8 & 0xff);
                longHead[7] = (byte)(len & 0xff);
                head = longHead;
            }
        return head;
    }

    /**
     * Reverses encode_head by looking at byte 1. The value 255 marks a flagged reply with a 16-bit
     * length, 254 marks a 32-bit length in bytes 4-7, and any other value supplies bits 16-23.
     * Example: [cmd, 0x01, 0x23, 0x45] decodes to len 0x12345.
     */
    public Packet decode_head(byte buf[]){
        Packet head = new Packet();
        head.cmd = buf[0];
        if((buf[1] & 0xff) == 255){
            head.flags = buf[1];
            head.len = buf[2] << 8 & 0xff00 | buf[3] & 0xff;
        } else
            if((buf[1] & 0xff) != 254){
                head.flags = 0;
                // The masks drop sign-extension bits from the byte promotions, so a byte such as
                // 0x80 contributes 0x800000 and not a negative number.
                head.len = (buf[2] << 8 & 0xff00) + (buf[3] & 0xff) + (buf[1] << 16 & 0x00ffffff);
            } else{
                head.flags = 0;
                head.len = buf[4] << 24 & 0xff000000 | buf[5] << 16 & 0xff0000 | buf[6] << 8 & 0xff00 | buf[7] & 0xff;
            }
        return head;
    }

    // Checksum: sums the 32-bit words of the data, keyed by two ints optionally adjusted by the key bytes
    public int makeMac(ByteBuffer bf1, ByteBuffer bf2, int len, ByteBuffer keys){
        // Both key ints start from fixed values. When keys are supplied, their first two
        // big-endian ints are added to them. All of the sums and the final multiply wrap on int
        // overflow.
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        int n = 0;
        if(keys!=null)
        {
        	k1+=keys.getInt(0);
        	k2+=keys.getInt(4);
        }
        // Absolute getInt reads leave the buffer's position unchanged and use the default
        // big-endian order.
        for (i = 0; i < bf1.limit(); i+=4){
        	n+=bf1.getInt(i);
		}
        for (i = 0; i < len; i+=4){
        	n+=bf2.getInt(i);
		}
        n = n * k2 + k1;
        return n ^ k1;
    }
    
    /**
     * Used on both the send and receive paths. The payload array is read in 4-byte big-endian
     * words, so len should be a multiple of 4; packet lengths here are multiples of 8.
     */
    public int makeMac(ByteBuffer bf1, byte[] buffer, int len, byte keys[]){
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        int n = 0;
        if(keys!=null)
        {
        	ByteBuffer bf3=ByteBuffer.wrap(keys);
        	k1+=bf3.getInt(0);
        	k2+=bf3.getInt(4);
        }
        for (i = 0; i < bf1.limit(); i+=4){
        	n+=bf1.getInt(i);
		}
        for (i = 0; i < len; i+=4){
        	n+=ByteBuffer.wrap(buffer, i, 4).getInt();
		}
        n = n * k2 + k1;
        return n ^ k1;
    }
    
    /**
     * Same computation as the ByteBuffer-key variant, but the key bytes are given as an array and
     * wrapped.
     */
    public int makeMac(ByteBuffer bf1, ByteBuffer bf2, int len, byte keys[]){
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        int n = 0;
        if(keys!=null)
        {
        	ByteBuffer bf3=ByteBuffer.wrap(keys);
        	k1+=bf3.getInt(0);
        	k2+=bf3.getInt(4);
        }
        for (i = 0; i < bf1.limit(); i+=4){
        	n+=bf1.getInt(i);
		}
        for (i = 0; i < len; i+=4){
        	n+=bf2.getInt(i);
		}
        n = n * k2 + k1;
        return n ^ k1;
    }

    /**
     * Single-buffer form: only the first len bytes of bf1 are summed, rounded up to whole words.
     */
    public int makeMac(ByteBuffer bf1, int len, ByteBuffer keys){
        int n = 0;
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        if(keys!=null)
        {
        	k1+=keys.getInt(0);
        	k2+=keys.getInt(4);
        }
        for (i = 0; i < len; i+=4) {
        	n+=bf1.getInt(i);
		}
        n = n * k2 + k1;
        return n ^ k1;
    }
    
    /**
     * The two loops together sum words from offset 0 up to len. The first 32 bytes are always
     * read, even when len is smaller.
     */
    public int makeMac(ByteBuffer bf1, int len, byte keys[]){
        int n = 0;
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        if(keys!=null)
        {
        	ByteBuffer bf3=ByteBuffer.wrap(keys);
        	k1+=bf3.getInt(0);
        	k2+=bf3.getInt(4);
        }
        for (i = 0; i < 32 ; i+=4) {
        	n+=bf1.getInt(i);
		}
        for(i=32;i<len;i+=4){
        	n+=bf1.getInt(i);
		}
        n = n * k2 + k1;
        return n ^ k1;
    }


    /**
     * Sends one framed packet: a PackHeader followed by the data, zero-padded to packLen. It
     * returns 0 on success or a nonzero code on failure.
     */
    public int sendDataMac(SocketData sd, byte data[], int sendlen, int packNum, byte mac[], int timemac)
        throws Exception{
    	
        int ret = 0;
        int packLen = 0;
        int len = 0;
        PackHeader phead = new PackHeader();
        len = sendlen + PackHeader.toSize();
        // Rejecting lengths near the int maximum keeps the rounding below from overflowing; empty
        // or negative sends are also refused.
        if(sendlen > 0x7fffffbf || sendlen <= 0)
            return 85;
        // packet length is rounded up to a multiple of 8, at least 48 bytes
        packLen = len + 7 & 0xfffffff8;
        if(packLen < 48)
            packLen = 48;
        byte sendb[] = new byte[packLen];
        if(sendb == null)
            return 2;
        // The connection is checked only after sizes are validated, so bad lengths return 85 even
        // on a closed socket.
        if(sd == null || !sd.isConnected())
            return 110;
        // The send time is in seconds since the epoch, truncated to an int.
        int nowtime = (int)(new Date().getTime() / 1000L);        
        phead.setPackMark(PACKMARK);
        phead.setPackVer((byte)2);
        phead.setPackFlag((byte)1);
        // The header fields are shorts, so each length is split into low and high 16-bit halves.
        // The receiver rejoins them because version 2 is set here.
        phead.setDataLen((short)(sendlen & 0xffff));
        phead.setPackLen((short)(packLen & 0xffff));
        phead.setDataLenH((short)(sendlen >> 16 & 0xffff));
        phead.setPackLenH((short)(packLen >> 16 & 0xffff));        
        phead.setPackNum(packNum);
        phead.setSendTime(nowtime);
        // The MAC field is zero while the checksum is computed. recvDataMac zeroes it too before
        // recomputing, so both sides hash the same header bytes.
        phead.setPackMac(0);
        ByteBuffer buf=phead.toByteBuffer();
        // Copying the data to offset 0 first makes the checksum cover the data-plus-padding layout
        // that the receiver's payload array will hold.
        System.arraycopy(data, 0, sendb, 0, sendlen);
        int makemac=this.makeMac(buf, sendb, packLen - PackHeader.toSize(), mac);
        // The checksum goes into the header at byte offset 12.
        buf.putInt(12, makemac);
        // The header and a second copy of the data now overwrite sendb into wire order. The
        // trailing padding stays zero.
        System.arraycopy(buf.array(), 0, sendb, 0, PackHeader.toSize());
        System.arraycopy(data, 0, sendb, PackHeader.toSize(), sendlen);
        try{
        	sd.os.write(sendb);
        	sd.os.flush();
        }
        catch(SocketException socketexception){
            ret = 110;
        }
        catch(IOException ioexception){
            ret = 20;
            ioexception.printStackTrace();
        }
        return ret;
    }

    public int sendRecvMac(SocketData sd, byte reqbuf[], int reqlen, byte mac[], RecvData rd, int timemac)
        throws Exception{
        int ret = 0;
        if(sd == null){
            return 110;
        } else{
            // Each request takes its packet number from SocketPool. The reply is read only when
            // the send returned 0, and the same key bytes check both directions.
            int packNum = SocketPool.getPackNum();
            ret = sendDataMac(sd, reqbuf, reqlen, packNum, mac, timemac);
            if(ret == 0)
                ret = recvDataMac(sd, rd, mac);
            return ret;
        }
    }

    /**
     * Returns 0 when len is 0 or templates is null, 8 when len is below bufLen, and -1 otherwise.
     */
    public int checkBufferLength(Template templates[], int len, int bufLen){
        if(len == 0)
            return 0;
        if(templates == null){
            bufLen = len;
            return 0;
        }
        if(len < bufLen){
            bufLen = len;
            return 8;
        } else{
            bufLen = len;
            return -1;
        }
    }

    /**
     * Parses a reply's template list into templates, which must have room for the count found in
     * the first byte. It returns 0, or 2 if a buffer could not be made.
     */
    public int CryptGetTemplateFromBuffer(byte buf[], int len, Template templates[], int count[]){
        int ret = 0;
        int k = 0;
        int pos = 0;
        int nLenData = 0;
        int num = buf[pos++];
        count[0] = num;
        for(k = 0; k < num; k++)
            templates[k] = new Template();
        pos = 1;
        for(k = 0; k < num; k++){
            templates[k].type = buf[pos++] & 0xff;
            templates[k].bValue = null;
            templates[k].valueLen = 0;
            // Outer length prefix: with bit 7 clear it is 2 bytes, otherwise 4 bytes with that bit
            // masked off. Example: 00 0a gives 10, and 80 00 01 00 gives 256.
            if((buf[pos] & 0x80) == 0){
                nLenData = (buf[pos] << 8 & 0xffff) + (buf[pos + 1] & 0xff);
                pos += 2;
            } else{
                nLenData = ((buf[pos] & 0x7f) << 24) + (buf[pos + 1] << 16 & 0xffffff) + (buf[pos + 2] << 8 & 0xffff) + (buf[pos + 3] & 0xff);
                pos += 4;
            }
            int value;
            // Only IN_PTR uses the outer length for its value. INT4 and the OUT types parse their
            // own inner fields and advance pos by those widths.
            switch(templates[k].type){
            case CKA_TYPE_IN_PTR:{
                templates[k].valueLen = nLenData;
                if(nLenData > 0){
                    templates[k].bValue = new byte[nLenData];
                    if(templates[k].bValue == null){
                        ret = 2;
                        break;
                    }
                    System.arraycopy(buf, pos, templates[k].bValue, 0, nLenData);
                    pos += nLenData;
                } else{
                    templates[k].bValue = null;
                }
                break;
            }

            case CKA_TYPE_INT4:{
                value = (buf[pos++] << 24 & 0xff000000) + (buf[pos++] << 16 & 0xff0000) + (buf[pos++] << 8 & 0xff00) + (buf[pos++] & 0xff);
                templates[k].bValue = null;
                templates[k].valueLen = value;
                break;
            }

            case CKA_TYPE_OUT_BUF:{
                // The flag byte uses bit 0 for whether a buffer is wanted and bit 7 for a 4-byte
                // capacity, mirroring the encoder.
                value = buf[pos++];
                if((value & 0x80) == 0)
                    nLenData = (buf[pos++] << 8 & 0xffff) + (buf[pos++] & 0xff);
                else
                    nLenData = (buf[pos++] << 24 & 0xff000000) + (buf[pos++] << 16 & 0xff0000) + (buf[pos++] << 8 & 0xffff) + (buf[pos++] & 0xff);
                if((value & 1) == 0)
                    templates[k].bValue = null;
                else{
                    // An OUT_BUF reply gets a zero-filled array of the stated capacity; no bytes
                    // are copied because the encoder sends none.
                    templates[k].bValue = new byte[nLenData];
                    if(templates[k].bValue == null){
                        ret = 2;
                        break;
                    }
                }
                templates[k].valueLen = nLenData;
                break;
            }

            case CKA_TYPE_OUT_PTR:{
                value = buf[pos++];
                if((value & 0x80) == 0)
                    nLenData = (buf[pos++] << 8 & 0xffff) + (buf[pos++] & 0xff);
                else
                    nLenData = (buf[pos++] << 24 & 0xff000000) + (buf[pos++] << 16 & 0xff0000) + (buf[pos++] << 8 & 0xffff) + (buf[pos++] & 0xff);
                if((value & 1) == 0)
                    templates[k].bValue = null;
                else
				if(nLenData > 0){
				    templates[k].bValue = new byte[nLenData];
				    if(templates[k].bValue == null){
				        ret = 2;
				        break;
				    }
				    System.arraycopy(buf, pos, templates[k].bValue, 0, nLenData);
				    pos += nLenData;
				}
				templates[k].valueLen = nLenData;
				break;
            }
            }
            if(ret != 0)
                break;
        }
        return ret;
    }

    /**
     * The reply payload starts with a 4-byte big-endian error code; bytes 4-7 are skipped.
     * Example: 00 00 00 05 yields 5. The remaining bytes and a length reduced by 8 are stored back
     * into rd.
     */
    public int GetErrorFromBuffer(RecvData rd){
        int err = 0;
        int offset = 0;
        int len = 0;
        byte data[] = rd.getRecvData();
        err = ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
        len = rd.getRecvLen() - 8;
        rd.setRecvData(data, offset + 8, len);
        rd.setReceiveLen(len);
        rd.setErrCode(err);
        return err;
    }

    public int OpenDevice(SlotData slotData, SocketData sd)
        throws IOException, Exception{
        RecvData rd = null;
        Packet head = null;
        int ret = 0;
        int timeout = 3000;
        // The container and provider names are sent as raw default-charset bytes without a
        // terminator. The provider type and flags travel as INT4 values.
        Template t[] = new Template[]{
        	new Template(CKA_TYPE_IN_PTR, slotData.szContainer.getBytes(), slotData.szContainer.getBytes().length),
        	new Template(CKA_TYPE_IN_PTR, slotData.szProvider.getBytes(), slotData.szProvider.getBytes().length),
        	new Template(CKA_TYPE_INT4, null, slotData.dwProvType),
        	new Template(CKA_TYPE_INT4, null, slotData.dwFlags)
            };
        byte recv[] = Crypt_Encode_Packet(CMD_Crypt_OpenDevice, t, t.length);
        rd = new RecvData();
        // A null key makes the checksum use only the built-in starting values.
        ret = sendRecvMac(sd, recv, recv.length, null, rd, timeout);
        if(ret != 0)
            return ret;
        recv = rd.getRecvData();
        // The reply payload begins with a command header, so the data is taken from byte 4 onward.
        head = decode_head(recv);
        rd.setReceiveLen(head.len);
        rd.setRecvData(recv, 4, head.len);
        if(head.flags != 0)
            ret = GetErrorFromBuffer(rd);
        if(ret == 0)
        	ret = login(sd, slotData.user_pin.toString());
        return ret;
    }
    
    /**
     * Reads one framed packet and fills rd with its data, length and packet number. Return codes:
     * 0 on success, 95 if the header read throws, 85 for a bad mark or length, 9 for a short
     * payload, 84 for a checksum mismatch.
     */
    public int recvDataMac(SocketData sd, RecvData rd, byte mac[]){
        int len = 0;		    
        int dataLen = 0;
        int packLen = 0;
        int headLen = 0;
        int recvMac = 0;
        headLen = PackHeader.toSize();
        byte head[] = new byte[headLen];
        int calcMac = 0;
        try{
            sd.is.read(head);
        }
        catch(IOException ioexception){
            return 95;
        }
        PackHeader phead = new PackHeader(head);        
        dataLen = phead.getDataLen() & 0xffff;
        packLen = phead.getPackPackLen() & 0xffff;
        // Only versions above 1 carry the high 16 length bits, so older packets are limited to
        // 65535 bytes.
        packLen = phead.getPackVer() > 1 ? packLen | phead.getPackLenH() << 16 : packLen;
        if(phead.getPackMark() != PACKMARK || packLen < headLen){
            rd.setReceiveLen(packLen);
            return 85;
        }
        byte otherdata[] = new byte[packLen - headLen];
        recvMac = phead.getPackMac();
        phead.setPackMac(0);
        try
        {
        	// Reading repeats until the whole payload has arrived, the stream returns 0 or -1, or
        	// an IOException ends the loop; any shortfall is caught by the length check below.
        	len = sd.is.read(otherdata, 0, packLen - headLen);
        	while(true)
        	{
        		if(len>=packLen-headLen)
        			break;
        		int curLen=sd.is.read(otherdata, len, (packLen-headLen)-len);
        		if(curLen==0 || curLen==-1)
        			break;
	        	len+= curLen;
        		if(len==packLen-headLen)
        			break;
        	}
        }
        catch(IOException e){
        	e.printStackTrace();
        }
        if(len == packLen - headLen)
        	{
        		// The checksum covers the header with its MAC field zeroed plus the full padded
        		// payload, matching how sendDataMac computed it.
        		calcMac=this.makeMac(phead.toByteBuffer(), otherdata, packLen - headLen, mac);
	        	if(calcMac == recvMac){
		            if(phead.getPackVer() > 1)
		                dataLen |= phead.getDataLenH() << 16;
		            // dataLen must fit inside the received payload; bytes past it are the sender's
		            // zero padding.
		            if(dataLen < 0 || dataLen > packLen - headLen)
		                return 85;
		            rd.setReceiveLen(dataLen);
		            rd.setPackNo(phead.getPackNum());
		            rd.setRecvData(otherdata, dataLen);
		            }
		        else
	            return 84;
		 }
        else
            return 9;
        return 0;
    }

    /**
     * Each byte becomes a space plus two lowercase hex digits, so {0x0a, 0xff} gives " 0a ff". A
     * null array returns null.
     */
    public String byteToHex(byte bs[]){
        StringBuffer sb=new StringBuffer();
        if(bs==null)
        	return null;
        for(int i=0;i<bs.length;i++)
        {
        	if((bs[i]&0xF0)==0)
        		sb.append(" 0").append(Integer.toHexString(bs[i]&0xff));
        	else
        		sb.append(" ").append(Integer.toHexString(bs[i]&0xff));
        }
        return sb.toString();
    }

    public int login(SocketData sd, String szPin)
        throws Exception{
        byte pin[] = null;
        int ret = 0;
        int timeout = 3000;
        int len = szPin.length();
        // PIN is sent as a NUL-terminated string
        pin = new byte[len + 1];
        // Only len bytes are copied from the encoded string, and the terminator is placed right
        // after them.
        System.arraycopy(szPin.getBytes(), 0, pin, 0, len);
        pin[len] = 0;
        Template templates[] = {
        		new Template(CKA_TYPE_IN_PTR, pin, len + 1)
        };
        byte buffer[] = Crypt_Encode_Packet(CMD_Crypt_Login, templates, templates.length);
        RecvData rd = new RecvData();
        ret = sendRecvMac(sd, buffer, buffer.length, null, rd, timeout);
        if(ret != 0)
            return ret;
        byte recv[] = rd.getRecvData();
        Packet head = decode_head(recv);
        rd.setReceiveLen(head.len);
        rd.setRecvData(recv, 4, head.len);
        // As in OpenDevice, a nonzero flag byte in the reply header means the payload holds an
        // error code, which becomes the result.
        if(head.flags != 0)
            ret = GetErrorFromBuffer(rd);
        return ret;
    }

    public static void main(String[] args) {
    }

}
