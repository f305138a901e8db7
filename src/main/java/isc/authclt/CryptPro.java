package isc.authclt;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class CryptPro implements CryptProHead,CryptErrHead{
    private SocketPool socketPool;
    private int logLevel;

    public CryptPro(String ip, int port, Properties initProp) {
        socketPool=null;
        logLevel=1;
        if (ip != null && ip.length() != 0)
            ;
    }
    
    private void debug(Object obj)
    {
    	if(CryptPro.this.logLevel!=0)
    		System.out.println((new StringBuffer()).append(DateFormat.getDateTimeInstance().format(new Date())).
    				append(":").append(obj).toString());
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

    public byte[] Crypt_Encode_Packet(int i, Template atemplate[], int j){
        byte templateinfo[] = null;
        int size = 0;
        if(j > 0)
            templateinfo = Crypt_PutTemplateToBuffer(atemplate, j);
        size = templateinfo.length;
        byte head[] = encode_head(i, 0, size);
        byte buff[] = new byte[size + head.length];
        System.arraycopy(head, 0, buff, 0, head.length);
        System.arraycopy(templateinfo, 0, buff, head.length, size + head.length - head.length);
        return buff;
    }

    public byte[] Crypt_PutTemplateToBuffer(Template atemplate[], int j){
        int i = 0;
        int key = 0;
        byte abyte0[] = null;
        int afound[] = new int[20];
        int nLen = 0;
        // first pass: compute the encoded size of each template
        for(i = 0; i < j; i++){
            nLen = 0;
            if(atemplate[i].type == 4)
                nLen = 4;
            else
			if(atemplate[i].type == 6){
			    nLen = atemplate[i].valueLen >> 16 == 0 ? 3 : 5;
			} else
			if(atemplate[i].type == 7){
			    nLen = atemplate[i].valueLen >> 16 == 0 ? 3 : 5;
			    if(atemplate[i].bValue != null && atemplate[i].valueLen > 0)
			        nLen += atemplate[i].valueLen;
			} else
			if(atemplate[i].type == 5)
			    nLen = atemplate[i].bValue == null ? 0 : atemplate[i].valueLen;
			else
			    break;
            afound[i] = nLen;
            if(nLen < 32767)
                key += 3 + nLen;
            else
                key += 5 + nLen;
        }
        abyte0 = new byte[key + 1];
        abyte0[0] = (byte)j;
        key = 1;
        // second pass: write type, length and value of each template
        for(i = 0; i < j; i++){
            abyte0[key++] = (byte)atemplate[i].type;
            nLen = afound[i];
            if(nLen < 32767){
                abyte0[key++] = (byte)(nLen >> 8);
                abyte0[key++] = (byte)nLen;
            } else{
                abyte0[key++] = (byte)((nLen >> 24) | 0x80);
                abyte0[key++] = (byte)(nLen >> 16);
                abyte0[key++] = (byte)(nLen >> 8);
                abyte0[key++] = (byte)nLen;
            }
            int k;
            int l;
            int j1;
            switch(atemplate[i].type){
            case 4:{
                k = atemplate[i].valueLen;
                abyte0[key++] = (byte)(k >> 24);
                abyte0[key++] = (byte)(k >> 16);
                abyte0[key++] = (byte)(k >> 8);
                abyte0[key++] = (byte)k;
                break;
            }

            case 5:{
                l = atemplate[i].valueLen;
                if(atemplate[i].bValue == null)
                    l = 0;
                if(l > 0)
                    System.arraycopy(atemplate[i].bValue, 0, abyte0, key, l);
                key += l;
                break;
            }

            case 6:{
                j1 = atemplate[i].valueLen;
                if(j1 >> 16 == 0){
                    abyte0[key++] = atemplate[i].bValue != null ? (byte)1 : 0;
                    abyte0[key++] = (byte)(j1 >> 8);
                    abyte0[key++] = (byte)j1;
                } else{
                    abyte0[key] = atemplate[i].bValue != null ? (byte)1 : 0;
                    abyte0[key++] |= 0x80;
                    abyte0[key++] = (byte)(j1 >> 24);
                    abyte0[key++] = (byte)(j1 >> 16);
                    abyte0[key++] = (byte)(j1 >> 8);
                    abyte0[key++] = (byte)j1;
                }
                break;
            }

            case 7:{
                j1 = atemplate[i].valueLen;
                l = j1;
                if(l >> 16 == 0){
                    abyte0[key++] = atemplate[i].bValue != null ? (byte)1 : 0;
                    abyte0[key++] = (byte)(l >> 8);
                    abyte0[key++] = (byte)l;
                } else{
                    abyte0[key] = atemplate[i].bValue != null ? (byte)1 : 0;
                    abyte0[key++] |= 0x80;
                    abyte0[key++] = (byte)(j1 >> 24);
                    abyte0[key++] = (byte)(j1 >> 16);
                    abyte0[key++] = (byte)(j1 >> 8);
                    abyte0[key++] = (byte)j1;
                }
                if(atemplate[i].bValue != null && j1 > 0){
                    System.arraycopy(atemplate[i].bValue, 0, abyte0, key, j1);
                    key += j1;
                    l += j1;
                }
                break;
            }
            }
        }
        return abyte0;
    }

    public byte[] encode_head(int i, int j, int k){
        byte abyte0[] = new byte[4];
        abyte0[0] = (byte)i;
        abyte0[1] = j != 0 ? (byte)255 : 0;
        abyte0[2] = (byte)(k >> 8 & 0xff);
        abyte0[3] = (byte)(k & 0xff);
        // lengths that do not fit in the short header use the 8-byte form marked by 0xfe
        if(abyte0[1] == 0)
            if(k < 0x00fe0000)
                abyte0[1] = (byte)(k >> 16 & 0xff);
            else{
                byte abyte1[] = new byte[8];
                abyte1[0] = abyte0[0];
                abyte1[1] = -2;
                abyte1[2] = abyte0[2];
                abyte1[3] = abyte0[3];
                abyte1[4] = (byte)(k >> 24 & 0xff);
                abyte1[5] = (byte)(k >> 16 & 0xff);
                abyte1[6] = (byte)(k >> 8 & 0xff);
                abyte1[7] = (byte)(k & 0xff);
                abyte0 = abyte1;
            }
        return abyte0;
    }

    public Packet decode_head(byte abyte0[]){
        int i = 0;
        Packet head = new Packet();
        head.cmd = abyte0[i];
        if((abyte0[1] & 0xff) == 255){
            head.flags = abyte0[1];
            head.len = abyte0[2] << 8 & 0xff00 | abyte0[3] & 0xff;
        } else
            if((abyte0[1] & 0xff) != 254){
                head.flags = 0;
                head.len = (abyte0[2] << 8 & 0xff00) + (abyte0[3] & 0xff) + (abyte0[1] << 16 & 0x00ffffff);
            } else{
                head.flags = 0;
                head.len = abyte0[4] << 24 & 0xff000000 | abyte0[5] << 16 & 0xff0000 | abyte0[6] << 8 & 0xff00 | abyte0[7] & 0xff;
            }
        return head;
    }

    // Checksum: sums the 32-bit words of the data, keyed by two ints optionally adjusted by the key bytes
    public int makeMac(ByteBuffer bf1, ByteBuffer bf2, int len, ByteBuffer keys){
        int k1=680797015;
        int k2=1198539555;
        int i = 0;
        int n = 0;
        if(keys!=null)
        {
        	k1+=keys.getInt(0);
        	k2+=keys.getInt(4);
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


    public int sendDataMac(SocketData sd, byte data[], int sendlen, int packNum, byte mac[], int timemac)
        throws Exception{
    	
        int ret = 0;
        int k = 0;
        int i = 0;
        PackHeader phead = new PackHeader();
        i = sendlen + PackHeader.toSize();
        if(sendlen > 0x7fffffbf || sendlen <= 0)
            return 85;
        // packet length is rounded up to a multiple of 8, at least 48 bytes
        k = i + 7 & 0xfffffff8;
        if(k < 48)
            k = 48;
        byte sendb[] = new byte[k];
        if(sendb == null)
            return 2;
        if(sd == null || !sd.isConnected())
            return 110;
        int nowtime = (int)(new Date().getTime() / 1000L);        
        phead.setPackMark((short)20555);
        phead.setPackVer((byte)2);
        phead.setPackFlag((byte)1);
        phead.setDataLen((short)(sendlen & 0xffff));
        phead.setPackLen((short)(k & 0xffff));
        phead.setDataLenH((short)(sendlen >> 16 & 0xffff));
        phead.setPackLenH((short)(k >> 16 & 0xffff));        
        phead.setPackNum(packNum);
        phead.setSendTime(nowtime);
        phead.setPackMac(0);
        ByteBuffer buf=phead.toByteBuffer();
        System.arraycopy(data, 0, sendb, 0, sendlen);
        int makemac=this.makeMac(buf, sendb, k - PackHeader.toSize(), mac);
        buf.putInt(12, makemac);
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
        int i = 0;
        if(sd == null){
            return 110;
        } else{
            int j = SocketPool.getPackNum();
            i = sendDataMac(sd, reqbuf, reqlen, j, mac, timemac);
            if(i == 0)
                i = recvDataMac(sd, rd, mac);
            return i;
        }
    }

    public int checkBufferLength(Template atemplate[], int i, int j){
        if(i == 0)
            return 0;
        if(atemplate == null){
            j = i;
            return 0;
        }
        if(i < j){
            j = i;
            return 8;
        } else{
            j = i;
            return -1;
        }
    }

    public int CryptGetTemplateFromBuffer(byte abyte0[], int i, Template atemplate[], int aint[]){
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int nLenData = 0;
        int i2 = 0;
        int j2 = 0;
        int k2 = abyte0[l++];
        aint[0] = k2;
        for(k = 0; k < k2; k++)
            atemplate[k] = new Template();
        l = 1;
        for(k = 0; k < k2; k++){
            atemplate[k].type = abyte0[l++] & 0xff;
            atemplate[k].bValue = null;
            atemplate[k].valueLen = 0;
            if((abyte0[l] & 0x80) == 0){
                nLenData = (abyte0[l] << 8 & 0xffff) + (abyte0[l + 1] & 0xff);
                l += 2;
            } else{
                nLenData = ((abyte0[l] & 0x7f) << 24) + (abyte0[l + 1] << 16 & 0xffffff) + (abyte0[l + 2] << 8 & 0xffff) + (abyte0[l + 3] & 0xff);
                l += 4;
            }
            int k1;
            switch(atemplate[k].type){
            case 5:{
                atemplate[k].valueLen = nLenData;
                if(nLenData > 0){
                    atemplate[k].bValue = new byte[nLenData];
                    if(atemplate[k].bValue == null){
                        j = 2;
                        break;
                    }
                    System.arraycopy(abyte0, l, atemplate[k].bValue, 0, nLenData);
                    l += nLenData;
                } else{
                    atemplate[k].bValue = null;
                }
                break;
            }

            case 4:{
                k1 = (abyte0[l++] << 24 & 0xff000000) + (abyte0[l++] << 16 & 0xff0000) + (abyte0[l++] << 8 & 0xff00) + (abyte0[l++] & 0xff);
                atemplate[k].bValue = null;
                atemplate[k].valueLen = k1;
                break;
            }

            case 6:{
                k1 = abyte0[l++];
                if((k1 & 0x80) == 0)
                    nLenData = (abyte0[l++] << 8 & 0xffff) + (abyte0[l++] & 0xff);
                else
                    nLenData = (abyte0[l++] << 24 & 0xff000000) + (abyte0[l++] << 16 & 0xff0000) + (abyte0[l++] << 8 & 0xffff) + (abyte0[l++] & 0xff);
                if((k1 & 1) == 0)
                    atemplate[k].bValue = null;
                else{
                    atemplate[k].bValue = new byte[nLenData];
                    if(atemplate[k].bValue == null){
                        j = 2;
                        break;
                    }
                }
                atemplate[k].valueLen = nLenData;
                break;
            }

            case 7:{
                k1 = abyte0[l++];
                if((k1 & 0x80) == 0)
                    nLenData = (abyte0[l++] << 8 & 0xffff) + (abyte0[l++] & 0xff);
                else
                    nLenData = (abyte0[l++] << 24 & 0xff000000) + (abyte0[l++] << 16 & 0xff0000) + (abyte0[l++] << 8 & 0xffff) + (abyte0[l++] & 0xff);
                if((k1 & 1) == 0)
                    atemplate[k].bValue = null;
                else
				if(nLenData > 0){
				    atemplate[k].bValue = new byte[nLenData];
				    if(atemplate[k].bValue == null){
				        j = 2;
				        break;
				    }
				    System.arraycopy(abyte0, l, atemplate[k].bValue, 0, nLenData);
				    l += nLenData;
				}
				atemplate[k].valueLen = nLenData;
				break;
            }
            }
            if(j != 0)
                break;
        }
        return j;
    }

    public int GetErrorFromBuffer(RecvData rd){
        int i = 0;
        int j = 0;
        int k = 0;
        byte ahead[] = rd.getRecvData();
        i = ((ahead[j] & 0xff) << 24) + ((ahead[j + 1] & 0xff) << 16) + ((ahead[j + 2] & 0xff) << 8) + (ahead[j + 3] & 0xff);
        k = rd.getRecvLen() - 8;
        rd.setRecvData(ahead, j + 8, k);
        rd.setReceiveLen(k);
        rd.setErrCode(i);
        return i;
    }

    public int OpenDevice(SlotData sd, SocketData sd1)
        throws IOException, Exception{
        RecvData rd = null;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        Packet head = null;
        int j1 = 0;
        int k1 = 33;
        int l1 = 3000;
        Template t[] = new Template[]{
        	new Template(5, sd.szContainer.getBytes(), sd.szContainer.getBytes().length),
        	new Template(5, sd.szProvider.getBytes(), sd.szProvider.getBytes().length),
        	new Template(4, null, sd.dwProvType),
        	new Template(4, null, sd.dwFlags)
            };
        byte recv[] = Crypt_Encode_Packet(k1, t, t.length);
        rd = new RecvData();
        j1 = sendRecvMac(sd1, recv, recv.length, null, rd, l1);
        if(j1 != 0)
            return j1;
        recv = rd.getRecvData();
        head = decode_head(recv);
        rd.setReceiveLen(head.len);
        rd.setRecvData(recv, 4, head.len);
        if(head.flags != 0)
            j1 = GetErrorFromBuffer(rd);
        if(j1 == 0)
        	j1 = login(sd1, sd.user_pin.toString());
        return j1;
    }
    
    public int recvDataMac(SocketData sd, RecvData rd, byte mac[]){
        int len = 0;		    
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;
        k = PackHeader.toSize();
        byte head[] = new byte[k];
        Object abyte2 = null;
        int i1 = 0;
        try{
            sd.is.read(head);
        }
        catch(IOException ioexception){
            return 95;
        }
        PackHeader phead = new PackHeader(head);        
        i = phead.getDataLen() & 0xffff;
        j = phead.getPackPackLen() & 0xffff;
        j = phead.getPackVer() > 1 ? j | phead.getPackLenH() << 16 : j;
        if(phead.getPackMark() != 20555 || j < k){
            rd.setReceiveLen(j);
            return 85;
        }
        byte otherdata[] = new byte[j - k];
        m = phead.getPackMac();
        phead.setPackMac(0);
        try
        {
        	len = sd.is.read(otherdata, 0, j - k);
        	while(true)
        	{
        		if(len>=j-k)
        			break;
        		int curLen=sd.is.read(otherdata, len, (j-k)-len);
        		if(curLen==0 || curLen==-1)
        			break;
	        	len+= curLen;
        		if(len==j-k)
        			break;
        	}
        }
        catch(IOException e){
        	e.printStackTrace();
        }
        if(len == j - k)
        	{
        		i1=this.makeMac(phead.toByteBuffer(), otherdata, j - k, mac);
	        	if(i1 == m){
		            if(phead.getPackVer() > 1)
		                i |= phead.getDataLenH() << 16;
		            if(i < 0 || i > j - k)
		                return 85;
		            rd.setReceiveLen(i);
		            rd.setPackNo(phead.getPackNum());
		            rd.setRecvData(otherdata, i);
		            }
		        else
	            return 84;
		 }
        else
            return 9;
        return 0;
    }

    public String byteToHex(byte bs[]){
        StringBuffer sb=new StringBuffer();
        if(bs==null)
        	return null;
        for(int i=0;i<bs.length;i++)
        {
        	if((bs[i]&0xF0)==0)
        		sb.append((new StringBuffer(" 0")).append(Integer.toHexString(bs[i]&0xff)).toString());
        	else
        		sb.append((new StringBuffer(" ")).append(Integer.toHexString(bs[i]&0xff)).toString());
        }
        return sb.toString();
    }

    public int login(SocketData sd, String szPin)
        throws Exception{
        byte abyte1[] = null;
        int i = 0;
        i = 0;
        byte abyte0[] = null;
        abyte0 = null;
        int j = 61;
        int k = 3000;
        i = szPin.length();
        // PIN is sent as a NUL-terminated string
        abyte1 = new byte[i + 1];
        System.arraycopy(szPin.getBytes(), 0, abyte1, 0, i);
        abyte1[i] = 0;
        Template atemplate[] = {
        		new Template(5, abyte1, i + 1)
        };
        byte buffer[] = Crypt_Encode_Packet(j, atemplate, atemplate.length);
        RecvData rd = new RecvData();
        i = sendRecvMac(sd, buffer, buffer.length, null, rd, k);
        if(i != 0)
            return i;
        byte recv[] = rd.getRecvData();
        Packet head = decode_head(recv);
        rd.setReceiveLen(head.len);
        rd.setRecvData(recv, 4, head.len);
        if(head.flags != 0)
            i = GetErrorFromBuffer(rd);
        return i;
    }

    public static void main(String[] args) {
    }

}
