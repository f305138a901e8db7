/*
 * Client for a remote crypto and signing server, talking over connections kept in the singleton
 * SocketPool. The Crypt_OpenDevice overloads take a SocketData from the pool, checking PIN,
 * provider, container and host, and probe it with TestServer. Each operation builds a Template
 * array and hands it to Crypt_Send_Receive. That method encodes the packet with CryptPro,
 * exchanges it on the socket, strips the header and maps an error reply to a code. The operation
 * then parses the reply body into templates and copies the first value back into the caller's
 * RecvData. Callers release a socket with Crypt_CloseDevice, while transport failures go through
 * Crypt_failed; test_auth chains the four handshake calls, feeding each reply into the next.
 */
package isc.authclt;

import isc.log.IscLog;
import isc.util.CommonMethod;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Implementing the two constant interfaces is what lets the CMD_*, CKA_TYPE_*, CRYPT_ALGID_* and
 * SIGN_* names below be used unqualified.
 */
public class AuthClient implements CryptProHead,CryptErrHead{

	/**
	 * The debug calls gated by logLevel <= 1 are always made at this default value of 1.
	 */
	private int logLevel = 1;
	/**
	 * Built in the constructor and used by every remote operation to encode packets, do the send
	 * and receive, decode the header and split the reply into templates.
	 */
	private CryptPro cryptPro ; 
	// 数据拷贝buf缓冲区大小
    private int ibBuffer = 4096;
    /**
     * One array shared by every call on this instance as the value of OUT_BUF templates; each
     * template passes its own length next to it, such as ibBuffer or dwData + ibBuffer, so the
     * declared capacity is not this array's size.
     */
    private byte bBuffer[] = new byte[100]; 

    // 日志操作
    private IscLog log = new IscLog();
    private BusyFlag bf = new BusyFlag();
	
	/**
	 * Calls the static setIscJarPath before creating the CryptPro helper; the pool itself is
	 * fetched through getInstance inside each open and close method.
	 */
	public AuthClient() {
		SocketPool.setIscJarPath();
		cryptPro = new CryptPro();

	}
	
	/**
	 * @Description: 获取连接池中的socket
	 */
	public SocketData Crypt_OpenDevice(String lpContainerName,String lpProviderName,int dwAppType,int timeOut){
		// None of the four parameters is used: the result is whatever getSocket returns. An
		// IOException is printed and null is returned, and this overload does not call lock() on
		// the socket itself.
		SocketData socketData = null;
		SocketPool socketPool = SocketPool.getInstance();
		try{
			socketData = socketPool.getSocket();
		}catch(IOException e){
			e.printStackTrace();
		}
		return socketData;
	}
	
	

	/**
	 * 函数说明: 从连接池中获取803服务器的socket连接
	 * @param lpContainerName 容器名称
	 * @param lpProviderName 厂商名称
	 * @param dwAppType 保留字段
	 * @param lpPinCode 服务器密码
	 * @param dwFlags 标志位
	 * @return 获取连接池中的连接
	 */
	public SocketData Crypt_OpenDevice(String lpContainerName,String lpProviderName,int dwAppType,String lpPinCode,int dwFlags){

		// Working copy of the container name, which may carry a host prefix that is split off
		// below.
		String strContainer = lpContainerName;
		String strServerHost = "";
		SocketData socketData = null;
		SlotData slotData = null;
		int errcode = 0;
		SocketPool socketPool = null;
		int socketCount = 0;
		
		int index = strContainer.indexOf("@");
		if(index != -1){
            strServerHost = strContainer.substring(0,index);
            strContainer = strContainer.substring(index+1);
            // These static setters run before getInstance below, so any pool created by that call
            // is made after they are set.
            SocketPool.setNoAuthCltFlag();
            SocketPool.setStrServerHost(strServerHost);
            SocketPool.setInContainer(strContainer);
            strServerHost = "";
		}else{
			int i = strContainer.indexOf("#");
	         if(i != -1){
	         	strServerHost = strContainer.substring(0,i);
	         	strContainer = strContainer.substring(i + 1);
	         }			

		}
		socketPool = SocketPool.getInstance();
		// slotData supplies the user_pin and szProvider that pooled sockets are checked against.
		slotData = socketPool.getSlotData();

		// With singleFlag 0, each call opens a new socket to the requested host and container
		// instead of reusing a pooled one. Crypt_CloseDevice later destroys such sockets.
		if(socketPool.singleFlag == 0){
			try{
				socketData = socketPool.getNewSocket(strServerHost,strContainer);
			}catch(Exception e){
				e.printStackTrace();
				// A blank SocketData stands in when opening fails, so TestServer below still runs
				// and its error code is recorded rather than returning null.
				socketData = new SocketData();
			}
			// Every new connection is probed with the TEST command. On failure the code is stored
			// in the SocketData and it is still returned, so callers must check getErrCode rather
			// than test for null.
			errcode = TestServer(socketData);
			if(errcode != 0){
				log.error("TestServer:error="+errcode+"-"+"strContainer="+strContainer+"-"+socketData.getContainerName()+"-"+socketData+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
	        	socketData.setErrCode(errcode);
	        	Crypt_failed(socketData);	         	
			}
		}else{

			// Pooled path: up to socketCount*2 attempts are made, so with 3 sockets i runs from 0
			// to 5. This leaves room to retry after a new socket is requested halfway through.
			socketCount = socketPool.getSocketCount();
	        for(int i = 0;i< socketCount*2;i++){
	            try{
	            	// On an IOException socketData keeps its value from the previous iteration, or
	            	// null on the first one or after a mismatch branch nulled it.
	            	socketData = socketPool.getSocketData();	            	
	            }catch(IOException e){
	                e.printStackTrace();
	            }

	            if(socketData!=null){
	            	// Only sockets with error code 0 are locked and matched against the request.
	            	// Sockets that already carry an error skip matching and go straight to the
	            	// connection check below.
	            	if(socketData.getErrCode() == 0){
	            		// The lock is taken before validation. Each rejecting branch below gives
	            		// the socket back through Crypt_CloseDevice, which frees it in the pool
	            		// and unlocks it.
	            		socketData.lock();
	            		// A PIN mismatch returns at once with error 168. The provider, container
	            		// and host mismatches break out with 34, 36 and 115 instead. Either way
	            		// the caller gets a fresh SocketData carrying only the error code; the
	            		// break paths just pass through the final logging first.
	            		if(!lpPinCode.equals(slotData.user_pin.toString())){
	            			Crypt_CloseDevice(socketData);
                            socketData = new SocketData();
                            socketData.setErrCode(168);
                            return socketData;	            			
	            		}

	            		if(!lpProviderName.equals(slotData.szProvider)){
	            			Crypt_CloseDevice(socketData);
                            socketData = new SocketData();
                            socketData.setErrCode(34);
                            break;
	            		}
	            		// Container and host checks run only when a container name was given.
	            		// Membership in the pool's known containers and hosts is tested first,
	            		// then the socket's own container and address.
	            		if(strContainer != null && !strContainer.equals("")){
	            			if(!socketPool.inContainerVector(strContainer)){
        	        			Crypt_CloseDevice(socketData);
                                socketData = new SocketData();
                                socketData.setErrCode(36);
                                break;	    
	            			}
	            			if((strServerHost != "" || strServerHost.length() > 0) && !socketPool.inHostVector(strServerHost)){
        	        			Crypt_CloseDevice(socketData);
                                socketData = new SocketData();
                                socketData.setErrCode(115);
                                break;	    
	            			}
	            			// 容器不匹配时释放连接，必要时新建到该容器的连接
	            			if(!strContainer.equals(socketData.getContainerName())){
	            				Crypt_CloseDevice(socketData);
	            				// Nulling the reference means that if the attempts run out here,
	            				// the final check returns a new SocketData with error 110 rather
	            				// than a released socket.
	            				socketData = null;
                                // The assignment inside the condition refreshes socketCount, which
                                // also changes the loop bound socketCount*2 for the remaining
                                // iterations. It runs only when i == socketCount, because &&
                                // short-circuits.
                                if(i == socketCount && (socketCount = socketPool.getSocketCount()) < socketPool.getMaxConCount()){
                                    log.debug("socketCount="+socketCount+"-maxConCount="+socketPool.getMaxConCount()+"-container="+strContainer);
                                    try{
                                    	socketPool.makeNewSocketUp(strContainer);
                                    }catch(Exception e1){
                                    	e1.printStackTrace();
                                    }
                                    try {
                                        Thread.sleep(socketPool.getTimeOut() * 500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                continue;
	            			}
	            			// 主机不匹配时释放连接，必要时新建到该主机的连接
	            			if(strServerHost.length() > 0 && !strServerHost.equals(socketData.getInetAddress().getHostAddress())){
	            				Crypt_CloseDevice(socketData);
	            				socketData = null;
                                if(i == socketCount && (socketCount = socketPool.getSocketCount()) < socketPool.getMaxConCount()){
                                    log.debug("socketCount="+socketCount+"-maxConCount="+socketPool.getMaxConCount()+"-container="+strContainer+"-hostIp="+strServerHost);
                                    try{
                                    	socketPool.makeNewSocketUp(strServerHost,strContainer);
                                    }catch(Exception e1){
                                    	e1.printStackTrace();
                                    }
                                    try {
                                        Thread.sleep(socketPool.getTimeOut() * 500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                continue;
	            			}
	            		}
	            		if(logLevel <= 1){
	            			log.debug("strContainer.equals(socketData.getContainerName()"+"-strContainer="+strContainer+"-"+socketData.getContainerName()+"-count="+i+"-"+socketData+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
	            		}
	                }
	                 // Reached both by sockets that passed matching and by sockets that already
	                 // carried an error. A disconnected socket is reported to the pool and
	                 // unlocked, and the loop moves on to the next one.
	                 if(!socketData.isConnected()){
	                	 Crypt_failed(socketData);
	                	 log.error("unConnected socketData="+socketData);
	                 }else{
	                     // Only a socket whose live TEST probe succeeds is returned, still locked,
	                     // so the caller owns it until Crypt_CloseDevice.
	                     errcode = TestServer(socketData);
	                     if(errcode == 0){
	                         if(logLevel <=1)
	                             log.debug("TestServer:error="+socketData.getErrCode()+"-strContainer="+strContainer+"-"+socketData.getContainerName()+"-"+socketData+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
	                         return socketData;
	                     }
	                     else{
	                    	 log.error("TestServer:error="+errcode+"-"+"strContainer="+strContainer+"-"+socketData.getContainerName()+"-"+socketData+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
	                    	 // A failed probe records the error on the socket, reports it to the
	                    	 // pool and lets the loop try another socket.
	                    	 socketData.setErrCode(errcode);
	                    	 Crypt_failed(socketData);
	                     }                   
	                 }
	            }else{
	            	if(i == socketCount*2){
	            		log.debug("count==socketCount*2:strContainer="+strContainer+"-"+socketData+"-container="+socketData.getContainerName()+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
	            		socketData = new SocketData();
	            		socketData.setErrCode(110);
	            		
	            	}
	            }
	        }
		}
		// When the attempts run out, the result is the last socket tried with its error code, an
		// error-only SocketData from a break, or a new one with error 110 when nothing usable was
		// held.
		if(socketData != null){
			log.debug("socketData!=null:strContainer="+strContainer+"-"+socketData.getContainerName()+"-"+socketData+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
		}else{
			socketData = new SocketData();
			socketData.setErrCode(110);
			log.debug("socketData=null:strContainer="+strContainer+"-"+socketData);
		}


        
        return socketData;

	}
	
	 /**
	 * 函数说明: 从连接池中获取指定标识的服务器的socket连接标识
	 * @param hostIdxIn 服务器连接标识
	 * @return 获取连接池中的连接
	 */
    public SocketData Crypt_OpenDevice(int hostIdxIn){
    	// Looks up the socket for one host index and locks it when found. Null comes back when the
    	// pool has none for that index or throws IOException. Crypt_ServerAuth uses this to move
    	// to the host recorded during ServerHello.
    	SocketPool socketPool = null;
    	SocketData socketData = null;
    	
        socketPool = SocketPool.getInstance();
        try{
            socketData = socketPool.getSocketData(hostIdxIn);
        }catch(IOException e){
            e.printStackTrace();
        }
        
        if(socketData != null){
        	socketData.lock();
        	log.debug("hostIdx="+hostIdxIn+"-"+socketData+"-container="+socketData.getContainerName()+"-hostIndex="+socketData.host_idx+"-slotIndex="+socketData.slot_idx);
        }

        return socketData;
        
    	
    }
    
    /**
     * Gives a socket back to the pool. In singleFlag 0 mode the socket is also destroyed, since
     * that mode opens a new one per call. It is unlocked last, so socketData must be non-null.
     */
    public void Crypt_CloseDevice(SocketData socketData){
    	SocketPool socketPool = null;
    	socketPool = SocketPool.getInstance();
    	socketPool.free(socketData);
        if(socketPool.singleFlag == 0){
        	socketData.destroy();
        }

		socketData.unlock();
    }
    
    /**
     * 函数说明: 连接池中的socket连接失败
     * @param socketDataIn
     */
    private void Crypt_failed(SocketData socketDataIn){
    	// Marks the socket as failed in the pool and then unlocks it. Crypt_Send_Receive calls
    	// this on any transport error, so the caller's reference is already unlocked by the time
    	// an error code comes back.
    	SocketPool socketPool = null;
    	
        socketPool = SocketPool.getInstance();
        socketPool.failed(socketDataIn);
		socketDataIn.unlock();
    }
    

    
    /**
     * Sends CMD_TESTNET with the four ASCII bytes "TEST" as its only input template. It returns 0
     * or the error from Crypt_Send_Receive; the reply content is not inspected beyond the error
     * flag.
     */
    public int TestServer(SocketData socketDataIn)
    {
        int returnVal = 0;
        int funcNum = CMD_TESTNET;

        String strData = "TEST";
        RecvData recvData = new RecvData();
        
        Template tpl[] = {
            new Template(CKA_TYPE_IN_PTR, strData.getBytes(), strData.length())
        };
        
        returnVal = Crypt_Send_Receive(socketDataIn, funcNum, tpl, 1, recvData);
        if(returnVal != 0){
            return returnVal;
        }
        
        return returnVal;        
    	
    }
    
    /**
     * 函数说明: 数据处理
     * @param socketData
     * @param dwMsgId 功能标识
     * @param lpTemplate 数据模板
     * @param dwTemplateNum 模板的个数
     * @param recvDataIn 返回的数据结构
     * @return
     */
    public int Crypt_Send_Receive(SocketData socketData,int dwMsgId,Template[] lpTemplate,int dwTemplateNum,RecvData recvDataIn){
    	
    	// Shared round trip for every remote command. It encodes dwTemplateNum templates under
    	// dwMsgId, sends them, puts the reply in recvDataIn, keeps only the body and turns an
    	// error-flagged reply into a code.
    	int errcode = 0;
    	// The same timeout value is used for every command, whatever the payload size.
    	int timeout = 30000;
    	
    	// Error 95 is returned without sending when there is no socket; Crypt_failed is not called
    	// because there is nothing to release.
    	if(socketData == null){
    		errcode = 95;
    		return errcode;
    	}

    	// dwTemplateNum must match the array; most callers pass tpl.length, while ServerHello and
    	// ServerAuth pass literal 3 and 4.
    	byte sendData[] =  cryptPro.Crypt_Encode_Packet(dwMsgId, lpTemplate,dwTemplateNum);
    	log.debug("sendData="+CommonMethod.byteToHexStr(sendData,sendData.length));
    	try{
    		errcode = cryptPro.sendRecvMac(socketData,sendData,sendData.length,null,recvDataIn,timeout);
    	}catch(Exception e){
    		e.printStackTrace();
    		// Any exception from the exchange is mapped to the same error 95 as a null socket.
    		errcode = 95;
    	}

        if(errcode != 0)
        {
        	// The socket is failed and unlocked before returning, but the caller still holds the
        	// reference.
        	Crypt_failed(socketData);
            return errcode;
        }
        
    	byte recvData[] = recvDataIn.getRecvData();
    	log.debug("从签名认证服务器获取的数据："+CommonMethod.byteToHexStr(recvData,recvData.length));
    	// The header gives the body length, and the body is taken from the end of the reply. A
    	// 40-byte reply with packet.len 28 gives a start of 40 - 28 = 12, so the last 28 bytes are
    	// used.
    	Packet packet = cryptPro.decode_head(recvData);
    	recvDataIn.setReceiveLen(packet.len);
    	recvDataIn.setRecvData(recvData, recvData.length - packet.len, packet.len);
        // A nonzero flags field marks an error reply, whose body carries the error code. A zero
        // flags field leaves errcode at 0.
        if(packet.flags != 0){
            errcode = cryptPro.GetErrorFromBuffer(recvDataIn);
        }
        log.debug("recvData="+CommonMethod.byteToHexStr(recvDataIn.getRecvData(),recvDataIn.getRecvLen()));
        
    	return errcode;
    }
    
    /**
     * 函数说明:读取数字证书到缓冲区 。
     * @param socketData 服务器连接
     * @param dwCertType 证书类型
     * @param recvData 接收的数据
     * @return
     * @throws Exception
     */
    public int Crypt_ReadCert(SocketData socketData,int dwCertType,RecvData recvData) throws Exception{

    	// Reads a certificate of type dwCertType. The parsed first template replaces recvData's
    	// content, so afterwards recvData holds only the certificate bytes.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ReadCert;
    	// The 2048-byte array serves both as the OUT_BUF value and, through cert_buf_offset, as
    	// its declared capacity.
    	int cert_buf_offset = 2048;
    	
    	byte cert_buf[] = new byte[cert_buf_offset]; 
    	
    	Template parseTpls[] ;
    	int offsets[] ;

        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwCertType),
                new Template(CKA_TYPE_OUT_BUF, cert_buf, cert_buf_offset)
        };
         
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	


    	if(errcode != 0)
    		return errcode;	
    	
    	// Parse step shared by most commands: three template slots, with offsets[0] equal to that
    	// count. Any parse error is returned as is.
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	if(errcode != 0)
    		return errcode;
    	else{
    		// The reply body held by recvData is overwritten by the first parsed value and its
    		// length.
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	
    }
    
    public int Crypt_ReadPublicKey(SocketData socketData,int dwKeyType,RecvData recvData){

    	// Same flow as Crypt_ReadCert, but with a 256-byte output buffer and dwKeyType selecting
    	// the key.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ReadPublicKey;
    	int cert_buf_offset = 256;
    	byte cert_buf[] = new byte[cert_buf_offset];     	

    	Template parseTpls[] ;
    	int offsets[] ;    	

        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwKeyType),
                new Template(CKA_TYPE_OUT_BUF, cert_buf, cert_buf_offset)
        };
         
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);

    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	

    }
    
    public int Crypt_GenRandom(SocketData socketData,int dwLen,RecvData recvData){
    	// dwLen is sent both as the requested count and as the declared capacity of the shared
    	// bBuffer template. The random bytes come back as the first parsed template.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_GenRandom;
 	    	
    	Template parseTpls[] ;
    	int offsets[] ; 

        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwLen),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, dwLen)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    

    }
    
    public int Crypt_Hash(SocketData socketData,byte pbData[],int dwData,int dwAlgId,RecvData recvData){

    	// Server-side hash of the first dwData bytes with algorithm dwAlgId, declaring ibBuffer
    	// bytes of output room. The digest ends up in recvData.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_Hash;
    	Template parseTpls[] ;
    	int offsets[] ; 

        Template[] tpl = {
        		new Template(CKA_TYPE_IN_PTR,pbData, dwData),
                new Template(CKA_TYPE_INT4, null,dwAlgId),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    
    }
    
    public int Crypt_GenSecKey(SocketData socketData,int dwAlgId,int dwKeyLen,RecvData recvData){
    	
    	// Sends three integers, the last always 0, and no output buffer. Afterwards only the
    	// length is replaced by the first parsed template's length; the data stays as set by
    	// Crypt_Send_Receive.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_GenSecKey;
    	
    	Template parseTpls[] ;
    	int offsets[] ;     	
    	
        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwAlgId),
                new Template(CKA_TYPE_INT4, null,dwKeyLen),
                new Template(CKA_TYPE_INT4, null,0)
        };
      
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
	    	recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    
    }
    
    public int Crypt_DestroyKey(SocketData socketData,int dwKeyHandle,RecvData recvData){
    	
    	// The reply is parsed only to surface a parse error. recvData keeps the raw reply body,
    	// and success is judged by the returned code alone.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_DestroyKey;
    	
    	Template parseTpls[] ;
    	int offsets[] ;    	    	
    	
        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwKeyHandle)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	
    	return errcode;	    	    
    }
    
    public int Crypt_Encrypt(SocketData socketData,byte pbData[],int dwData,int dwAlgId,byte pKey[],int dwKeyLen,RecvData recvData){
    	
    	// Symmetric encryption with a raw key sent as the last template. The declared output
    	// capacity grows with the input, so 1000 bytes of data give 1000 + 4096 = 5096.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_Encrypt;
    	
    	Template parseTpls[] ;
    	int offsets[] ;    	    	    	
    	
	    Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR, pbData, dwData),
				new Template(CKA_TYPE_INT4, null,dwAlgId),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, dwData + ibBuffer),
				new Template(CKA_TYPE_IN_PTR, pKey, dwKeyLen)
	        };
	        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	    
    }
    
    public int Crypt_Decrypt(SocketData socketData, byte[] pbEncryptData, int dwEncryptData, int dwAlgId, byte[] pKey, int dwKeyLen, RecvData recvData) {
    	// Mirror of Crypt_Encrypt, with capacity dwEncryptData + ibBuffer and the key last.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_Decrypt;
    	
    	Template parseTpls[] ;
    	int offsets[] ;
    	
	    Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR, pbEncryptData, dwEncryptData),
				new Template(CKA_TYPE_INT4, null,dwAlgId),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, dwEncryptData + ibBuffer),
				new Template(CKA_TYPE_IN_PTR, pKey, dwKeyLen)
	        };
	        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	        
	}
    
    public int Crypt_EncryptEx(SocketData socketData,int dwKeyHandle,byte pbData[],int dwData,int dwFlag,RecvData recvData){
    	
    	// Encrypts with a server-side key handle instead of raw key bytes. The declared capacity
    	// is fixed at ibBuffer whatever dwData is.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_EncryptEx;
    	
    	Template parseTpls[] ;
    	int offsets[] ;    	    	    	    	    	
    	
	    Template[] tpl = {
				new Template(CKA_TYPE_INT4, null,dwKeyHandle),
	            new Template(CKA_TYPE_IN_PTR, pbData, dwData),
				new Template(CKA_TYPE_INT4,null,dwFlag),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
	        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	    
    }
    
    public int Crypt_DecryptEx(SocketData socketData,int dwKeyHandle,byte pbData[],int dwData,int dwFlag,RecvData recvData){
    	// Mirror of Crypt_EncryptEx for decryption with a key handle, with the same fixed ibBuffer
    	// capacity.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_DecryptEx;
    	
    	Template parseTpls[] ;
    	int offsets[] ;    		    	    	    	    	    	    	
    	    	
	    Template[] tpl = {
				new Template(CKA_TYPE_INT4, null,dwKeyHandle),
	            new Template(CKA_TYPE_IN_PTR, pbData, dwData),
				new Template(CKA_TYPE_INT4,null,dwFlag),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
	        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	    
    }
    
    public int Crypt_ClientHello(SocketData socketData,int dwClientType,RecvData recvData){
    	// First handshake step. It uses its own 100-byte array with a declared capacity of 1000,
    	// and its reply becomes the input of Crypt_ServerHello in test_auth.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ClientHello;
    	
    	Template parseTpls[] ;
    	int offsets[] ;  
    	
        Template[] tpl = {
                new Template(CKA_TYPE_INT4, null,dwClientType),
                new Template(CKA_TYPE_OUT_BUF, new byte[100], 1000)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);
    	
    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	        	        	
    	
    }
    
    public int Crypt_ClientAuth(SocketData socketData,byte pbClientHello[],int dwClientHelloLen,RecvData recvData){
    	// Third handshake step, forwarding the ServerHello reply and returning the server's answer
    	// in recvData.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ClientAuth;
    	
    	Template parseTpls[] ;
    	int offsets[] ;     	
    	
        Template[] tpl = {
                new Template(CKA_TYPE_IN_PTR, pbClientHello, dwClientHelloLen),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };
          
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);
    	
    	if(errcode != 0)
    		return errcode;	
 	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    	  	    	        	        	    	
    }
    

    /**
     * 函数说明: isc向803服务器发送serverHello协商报文
     * @param socketData 服务器连接
     * @param pbServerHello
     * @param dwServerHelloLen
     * @param recvData 803服务器返回的数据
     * @return
     */
    public int Crypt_ServerHello(SocketData socketData,byte pbServerHello[],int dwServerHelloLen,RecvData recvData){
    	// Second handshake step. It returns the server reply in the main data plus a 16-byte token
    	// in recvData1 that Crypt_ServerAuth later takes as its random.
    	log.info("begin!");
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ServerHello;
    	
    	Template parseTpls[] ;
    	int offsets[] ;
    	// Holds the second returned value while it is rewritten into the token.
    	byte recvbuf[] = new byte[16];
    	
        // Two output templates are declared, with capacities ibBuffer and 16, and the count 3
        // passed below must match this array.
        Template[] tpl = {
                new Template(CKA_TYPE_IN_PTR, pbServerHello, dwServerHelloLen),
                new Template(CKA_TYPE_OUT_BUF, bBuffer,ibBuffer),
                new Template(CKA_TYPE_OUT_BUF, bBuffer,16)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,3,recvData);
    	
    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
    	
    	// 前两字节记录槽位与主机序号，后12字节取反
    	System.arraycopy(parseTpls[1].bValue, 0, recvbuf, 0, 16);
    	// The 16-byte copy above requires the second parsed value to be at least 16 bytes long.
    	// Bytes 2 and 3 are set to 'V' and '1', and the byte casts keep only the low 8 bits of
    	// each index. Crypt_ServerAuth reads byte 1 back as the host index, which ties that step
    	// to this socket's host.
    	recvbuf[0] = (byte) socketData.slot_idx;
    	recvbuf[1] = (byte) socketData.host_idx;
    	recvbuf[2] = 'V';
    	recvbuf[3] = '1';
        // The byte is widened to int before the XOR, so only the low 8 bits matter and each is
        // flipped, as with ~. For example 0x3C becomes 0xC3.
        for(int i = 4; i < 16; i++)
        	recvbuf[i] = (byte)(recvbuf[i] ^ 0xffffffff);

        // Stored in the second slot of RecvData, apart from the main data, so Crypt_ClientAuth's
        // later reply does not overwrite it.
        recvData.setRecvData1(recvbuf);
        recvData.setReceiveLen1(16);
		
		
		log.debug("recvData1="+CommonMethod.byteToHexStr(recvData.getRecvData1(),recvData.getRecvLen1()));
		log.info("end!");
        return errcode;	   			
    }
    
    /**
	 * @param socketData 803服务器连接
	 * @param pbServerHello 803传过来的数据
	 * @param dwServerHelloLen 长度
	 * @param pbServerRandom  录入随机数
	 * @param dwServerRandomLen 随机数长度
	 * @param recvData 从803返回的数据
	 */
    public int Crypt_ServerAuth(SocketData socketData,byte pbServerHello[],int dwServerHelloLen,byte pbServerRandom[],int dwServerRandomLen,RecvData recvData){
    	// Last handshake step. It sends the client auth data and the token from ServerHello, and
    	// may move to another pooled socket first.
    	log.info("begin!");
    	log.debug("input serverRandom="+CommonMethod.byteToHexStr(pbServerRandom,dwServerRandomLen));
    	log.debug("socketData.host_idx="+socketData.host_idx);
    	int errcode = 0;
    	int funcNum = CMD_Crypt_ServerAuth;
    	
    	Template parseTpls[] ;
    	int offsets[] ;
    	
        Template[] tpl = {
                new Template(CKA_TYPE_IN_PTR, pbServerHello, dwServerHelloLen),
                new Template(CKA_TYPE_IN_PTR, pbServerRandom,dwServerRandomLen),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, 16)
        };        
        
        // 随机数第二字节为主机序号，需切换到对应主机的连接
        if((pbServerRandom != null) && (dwServerRandomLen >= 3)) {
            // A null or shorter random leaves the given socket in use. On a mismatch, the given
            // socket is closed (freed and unlocked) and the socket for the recorded host index is
            // opened and locked.
            if(socketData.host_idx != pbServerRandom[1]) {
                Crypt_CloseDevice(socketData);
                socketData = Crypt_OpenDevice(pbServerRandom[1]);
            }
        }
        // A null here means no socket exists for that host index, so 111 is returned without
        // sending anything.
        if(socketData == null){
        	log.error("找不到主机序号为["+pbServerRandom[1]+"]socket连接！");
        	return 111;
        }
        	
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,4,recvData);
    	
    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		// Both outputs are returned: the first value in the main data and the second in
    		// recvData1.
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    		
			recvData.setRecvData1(parseTpls[1].bValue);
			recvData.setReceiveLen1(parseTpls[1].valueLen);

    	}
    	
    	// On success this method releases the socket itself. The error returns above skip
    	// Crypt_CloseDevice, though a transport error has already unlocked the socket through
    	// Crypt_failed.
    	this.Crypt_CloseDevice(socketData);
		log.info("end!");
        return errcode;	   		
    	
    }
    
    public int Crypt_DigestData(SocketData socketData,byte pbData[],int dwDataLen,int dwFlag,int hashadmin,RecvData recvData){

    	// Server-side digest of the input with dwFlag and hashadmin sent as integers. The result
    	// is the first parsed template, copied into recvData.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_DigestData;
    	Template parseTpls[] ;
    	int offsets[] ;
    	
        Template[] tpl = {
        		new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
                new Template(CKA_TYPE_INT4, null,dwFlag),
                new Template(CKA_TYPE_INT4, null,hashadmin),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)    		
        };
    
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	    
    }
    
    public int Crypt_VerifyDigestedData(SocketData socketData,byte pbData[],int dwDataLen,byte pbEncodeData[],int dwEncodeDataLen){

    	// Uses its own RecvData, so the reply is discarded; the returned code is the only result.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_VerifyDigestedData;
    	RecvData recvData = new RecvData();
    	Template parseTpls[] ;
    	int offsets[] ;
    	
        Template[] tpl = {
        		new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
                new Template(CKA_TYPE_IN_PTR, pbEncodeData,dwEncodeDataLen),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)    		
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	

		
        return errcode;	    	        	
    }
    
    public int Crypt_VerifySign(SocketData socketData,byte pbData[],int dwDataLen,int dwSignAlgId,int dwHashAlgId,byte pSignData[],int dwSignDataLen,byte pPubKey[],int dwPubKeyLen){
    	// No output buffer is sent; success or failure is carried only by the returned code.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_VerifySign;
    	RecvData recvData = new RecvData();
    	
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
				new Template(CKA_TYPE_INT4,null,dwSignAlgId),
				new Template(CKA_TYPE_INT4,null,dwHashAlgId),
				new Template(CKA_TYPE_IN_PTR,pSignData, dwSignDataLen),
				new Template(CKA_TYPE_IN_PTR,pPubKey, dwPubKeyLen)    		
        };   
        
        // 数据过长时先在本地做摘要
    	if((dwDataLen > 2000) && (dwSignAlgId != CRYPT_ALGID_GB_ECDSA_SM3) && (pbData != null) && (dwDataLen != 0)){
    		// Inputs over 2000 bytes are hashed locally first, except with ECDSA-SM3. An unmapped
    		// algorithm returns 57 before any send. For example, 5000 bytes with SHA1withRSA are
    		// replaced by their 20-byte SHA digest, and only the data template changes.
    		String strAlg = getAlgorithm(dwSignAlgId);
    		if(strAlg == null){
    			return 57;
    		}else{
    			byte digestData[] = Crypt_Hash(pbData,strAlg,dwDataLen);
    			tpl[0].bValue = digestData;
    			tpl[0].valueLen = digestData.length;
    		}
    	}

        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	return errcode;	    	        	
    }
    
    /**
     * Maps the three RSA signing ids to their hash ids. Unrecognised ids return 57 through the
     * same return value as a valid hash id.
     */
    public int Crypt_SignAlgIdToHashAlgId(int alg_id){
    	int hashAlgId = -1;
    	
    	if(alg_id == CRYPT_ALGID_MD5_RSA_PKCS){
    		hashAlgId = CRYPT_ALGID_MD5;
    	}else if(alg_id == CRYPT_ALGID_SHA1_RSA_PKCS){
    		hashAlgId = CRYPT_ALGID_SHA1;
    	}else if(alg_id == CRYPT_ALGID_RSA_PKCS){
    		hashAlgId = CRYPT_ALGID_NONE;
    	}else{
    		return 57;
    	}
    	
		return hashAlgId;    	
    }
    
    /**
     * Returns a digest name for Crypt_Hash: "MD5", or "SHA" (the JCA name for SHA-1) for both
     * signing and hash ids, plus "GBSM3" and "GBECSM3". Any other id gives null, which callers
     * turn into error 57.
     */
    public String getAlgorithm(int dwAlgId){

    	String strAlg = null;
    	
    	if((dwAlgId == CRYPT_ALGID_MD5_RSA_PKCS) || (dwAlgId == CRYPT_ALGID_MD5)){
    		strAlg = "MD5";
    	}else if((dwAlgId == CRYPT_ALGID_SHA1_RSA_PKCS) || (dwAlgId == CRYPT_ALGID_SHA1)){
    		strAlg = "SHA";
    	}else if(dwAlgId == CRYPT_ALGID_GB_SM3){
    		strAlg = "GBSM3";
    	}else if(dwAlgId == CRYPT_ALGID_GB_ECDSA_SM3){
    		strAlg = "GBECSM3";
    	}
    	
		return strAlg;    	        	
    	
    }
    
    /**
     * "GBSM3" is hashed with SM3Digest over the whole array, and any other name goes to
     * MessageDigest.getInstance. A name the JCA does not know returns null rather than throwing.
     */
    public byte[] Crypt_Hash(byte pbData[],String algName){
    	byte digestData[] = null;
    	SM3Digest sm3Digest = null;
    	
    	if("GBSM3".equals(algName)){
    		sm3Digest = new SM3Digest();
    		digestData = sm3Digest.sm3Digest(pbData,pbData.length);
    	}else{
	    	MessageDigest mdTemp = null;
			try {
				mdTemp = MessageDigest.getInstance(algName);
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			digestData = mdTemp.digest(pbData);
    	}
		return digestData;
    	        	
    }
    
    /**
     * Same as the two-argument form, but hashes only the first dwDataLen bytes: with dwDataLen 10
     * on a 100-byte array, bytes 0 to 9.
     */
    public byte[] Crypt_Hash(byte pbData[],String algName,int dwDataLen){
    	byte digestData[] = null;
    	SM3Digest sm3Digest = null;    	
    	
    	if("GBSM3".equals(algName)){
    		sm3Digest = new SM3Digest();
    		digestData = sm3Digest.sm3Digest(pbData,dwDataLen);
    	}else{
    		
	    	MessageDigest mdTemp = null;
			try {
				mdTemp = MessageDigest.getInstance(algName);
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			mdTemp.update(pbData,0,dwDataLen);
	    	digestData = mdTemp.digest();
    	}


		return digestData;
    	            	    	
    }
    
    public int Crypt_Sign(SocketData socketData,byte pbData[],int dwDataLen,int dwSignAlgId,int hashadmin,RecvData recvData){

    	// Server-side signing of data, or of its local digest when the data is long. The signature
    	// comes back as the first parsed template.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_Sign;
    	Template parseTpls[] ;
    	int offsets[] ;
    	
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
				new Template(CKA_TYPE_INT4,null,dwSignAlgId),
				new Template(CKA_TYPE_INT4,null,hashadmin),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };
        
        // 数据过长时先在本地做摘要
    	if((dwDataLen > 2000) && (dwSignAlgId != CRYPT_ALGID_GB_ECDSA_SM3)){
    		// When the data is pre-hashed, SIGN_HASHED_DATA is ORed into template 2. INT4
    		// templates carry their integer in valueLen, as this update shows, so the flag travels
    		// inside the hashadmin value.
    		String strAlg = getAlgorithm(dwSignAlgId);
    		if(strAlg == null){
    			return 57;
    		}else{
    			byte digestData[] = Crypt_Hash(pbData,strAlg,dwDataLen);
    			tpl[0].bValue = digestData;
    			tpl[0].valueLen = digestData.length;
    			tpl[2].valueLen |= SIGN_HASHED_DATA;
    		}
    	}
    	
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
    	
        return errcode;	    	            	
    	
    }
    
    public int Crypt_SignHash(SocketData socketData,byte pbHashData[],int dwHashDataLen,int dwSignAlgId,int hashadmin,RecvData recvData){

    	// The caller supplies a digest, so no local hashing happens here. The digest, algorithm
    	// and hashadmin are sent and the signature is returned in recvData.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_SignHash;
    	Template parseTpls[] ;
    	int offsets[] ;
    	
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbHashData, dwHashDataLen),
				new Template(CKA_TYPE_INT4,null,dwSignAlgId),
				new Template(CKA_TYPE_INT4,null,hashadmin),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}
		
        return errcode;	    	            	
    }
    
    public int Crypt_SignData(SocketData socketData,byte pbData[],int dwDataLen,int dwSignAlgId,byte pPriKey[],int flags,RecvData recvData){
        int errcode = 0;
        int funcNum = CMD_Crypt_SignData;
    	Template parseTpls[] ;
    	int offsets[] ;    	
    	
    	// Flags 1 or 3 grow the declared output room by the data length, so 3000 bytes give 4096 +
    	// 3000 = 7096; any other flag value keeps 4096.
    	int outSize = ibBuffer;
    	if((flags == 1) || (flags == 3)) {
    		outSize += dwDataLen;
    	}
    	
        // pPriKey.length is read directly, so pPriKey must be non-null.
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
				new Template(CKA_TYPE_INT4,null,dwSignAlgId),
				new Template(CKA_TYPE_IN_PTR,pPriKey, pPriKey.length),
				new Template(CKA_TYPE_INT4,null,flags),
                new Template(CKA_TYPE_OUT_BUF, bBuffer, outSize)
        };
        // 数据过长时先在本地做摘要
    	if((dwDataLen > 2000) && (dwSignAlgId != CRYPT_ALGID_GB_ECDSA_SM3) && ((flags & SIGN_INCLUDE_DATA) == 0) && ((flags & SIGN_HASHED_DATA) == 0)){
    		// Local hashing applies only when neither SIGN_INCLUDE_DATA nor SIGN_HASHED_DATA is
    		// already in flags. The hashed bit is then added to the flags template, index 3.
    		String strAlg = getAlgorithm(dwSignAlgId);
    		if(strAlg == null){
    			return 57;
    		}else{
    			byte digestData[] = Crypt_Hash(pbData,strAlg,dwDataLen);
    			tpl[0].bValue = digestData;
    			tpl[0].valueLen = digestData.length;
    			tpl[3].valueLen |= SIGN_HASHED_DATA;
    		}
    	}
    	
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}

        return errcode;	    	            	    	
    }
    
    public int Crypt_VerifySignedData(SocketData socketData,byte pbData[],int dwDataLen,int dwSignAlgId,byte pSignData[],int dwSignDataLen,byte pPubKey[],int dwPubKeyLen){
    	// Verifies with a raw public key and its own RecvData; the returned code is the only
    	// result.
    	int errcode = 0;
    	int funcNum = CMD_Crypt_VerifySignedData;
    	RecvData recvData = new RecvData();
    	
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbData, dwDataLen),
				new Template(CKA_TYPE_INT4,null,dwSignAlgId),
				new Template(CKA_TYPE_IN_PTR,pSignData, dwSignDataLen),
				new Template(CKA_TYPE_IN_PTR,pPubKey, dwPubKeyLen)    		
        };   
        
    	// This check looks at the signature length rather than the data length. Its digest name is
    	// fixed through the SHA1withRSA mapping, so it always uses "SHA". For example, a 2500-byte
    	// pSignData becomes its 20-byte digest in template 2, and SIGN_HASHED_DATA is ORed into
    	// the algorithm template.
    	if((dwSignDataLen > 2000) && (dwSignAlgId != CRYPT_ALGID_GB_ECDSA_SM3) && (pSignData != null) && (dwSignDataLen != 0) && ((dwSignAlgId & SIGN_HASHED_DATA) == 0)){
    		String strAlg = getAlgorithm(CRYPT_ALGID_SHA1_RSA_PKCS);
    		if(strAlg == null){
    			return 57;
    		}else{
    			byte digestData[] = Crypt_Hash(pSignData,strAlg,dwSignDataLen);
    			tpl[2].bValue = digestData;
    			tpl[2].valueLen = digestData.length;
    			tpl[1].valueLen |= SIGN_HASHED_DATA;
    		}
    	}    	
    	
    	// For ECDSA-SM3 the algorithm template's value is sent as 0 instead of the id.
    	if(dwSignAlgId == CRYPT_ALGID_GB_ECDSA_SM3)
    		tpl[1].valueLen = 0;
    	
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	return errcode;	    	        	    	    
    }
    
	public int Crypt_EnvelopData(SocketData socketData,byte pbPlainText[],int dwPlainTextDataLen,int dwFlags,byte pDestCert[],
            int dwDestCertLen,int dwCertType,byte pCode[],int dwCodeLen,RecvData recvData){
    	
        // Envelopes plaintext for the holder of pDestCert. The declared output capacity is the
        // plaintext length plus 100*1024, so 1000 bytes give 103400.
        int errcode = 0;
        int funcNum = CMD_Crypt_EnvelopData;
    	Template parseTpls[] ;
    	int offsets[] ;    	        
        // pCode is sent with its array length, while dwCodeLen goes separately as an integer
        // template, so pCode must be non-null.
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbPlainText, dwPlainTextDataLen),
				new Template(CKA_TYPE_INT4,null,dwFlags),
				new Template(CKA_TYPE_IN_PTR,pDestCert, dwDestCertLen),
				new Template(CKA_TYPE_INT4,null,dwCertType),
				new Template(CKA_TYPE_IN_PTR,pCode, pCode.length),
				new Template(CKA_TYPE_INT4,null,dwCodeLen),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, (dwPlainTextDataLen+100*1024))
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}

        return errcode;	    	            	    	     	        	
    }
    
    public int Crypt_VerifyEnvelopedData(SocketData socketData,byte pbEnvelopeData[],int dwEnvelopeDataLen,byte pPriKey[],int dwPriKeyLen,byte pCode[],int dwCodeLen, RecvData recvData){
    	// Opens an envelope with a private key and code. The declared capacity is the envelope
    	// length plus 2000, and the result is the first parsed template.
    	int errcode = 0;
        int funcNum = CMD_Crypt_VerifyEnvelopedData;
    	Template parseTpls[] ;
    	int offsets[] ;    	        
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbEnvelopeData, dwEnvelopeDataLen),
				new Template(CKA_TYPE_IN_PTR,pPriKey, dwPriKeyLen),
				new Template(CKA_TYPE_IN_PTR,pCode, dwCodeLen),
	            new Template(CKA_TYPE_OUT_BUF, bBuffer, (dwEnvelopeDataLen+2000))
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}

        return errcode;	    	            	    	    	        	
    	
    }
    
    public int Crypt_GetCertStatus(SocketData socketData,byte pbCert[],int dwCertLen,int dwCode,RecvData recvData){

    	// Sends the certificate with an integer code and returns the status payload as the first
    	// parsed template.
    	int errcode = 0;
        int funcNum = CMD_Crypt_GetCertStatus;
    	Template parseTpls[] ;
    	int offsets[] ;    	        
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbCert, dwCertLen),
				new Template(CKA_TYPE_INT4,null,dwCode),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}

        return errcode;	    	            	    	    	        	
    	    	    	    	
    }
    
    public int Crypt_GetUserPublicKey(SocketData socketData,byte pbCert[],int dwCertLen,byte pCode[],int dwCode,RecvData recvData){

    	// Sends the certificate and a code buffer and returns the extracted public key as the
    	// first parsed template.
    	int errcode = 0;
        int funcNum = CMD_Crypt_GetUserPublicKey;
    	Template parseTpls[] ;
    	int offsets[] ;    	        
        Template[] tpl = {
				new Template(CKA_TYPE_IN_PTR,pbCert, dwCertLen),
				new Template(CKA_TYPE_IN_PTR,pCode,dwCode),
				new Template(CKA_TYPE_OUT_BUF, bBuffer, ibBuffer)
        };        
        
    	errcode = Crypt_Send_Receive(socketData,funcNum,tpl,tpl.length,recvData);	    	

    	if(errcode != 0)
    		return errcode;	
    	
    	parseTpls = new Template[3];
    	offsets = new int[1];
    	offsets[0] = 3;
    	errcode = cryptPro.CryptGetTemplateFromBuffer(recvData.getRecvData(),recvData.getRecvLen(), parseTpls, offsets);
    	
    	if(errcode != 0)
    		return errcode; 	
    	else{
    		recvData.setRecvData(parseTpls[0].bValue);
    		recvData.setReceiveLen(parseTpls[0].valueLen);
    	}

        return errcode;	    	            	    	    	        	
    	
    }
    
    public int Crypt_AlgNameToAlgId(String AlgName){
    	
    	// Exact, case-sensitive match on the name, for example "SHA1" but not "sha1" or "SHA".
    	// Unknown names return 58, and a null name throws because equals is called on it.
    	if(AlgName.equals("MD5"))
    		return CRYPT_ALGID_MD5;
    	else if(AlgName.equals("SHA1"))
    		return CRYPT_ALGID_SHA1;
    	else if(AlgName.equals("RSA"))
    		return CRYPT_ALGID_RSA_PKCS;
    	else if(AlgName.equals("MD5withRSA"))
    		return CRYPT_ALGID_MD5_RSA_PKCS;
    	else if(AlgName.equals("SHA1withRSA"))
    		return CRYPT_ALGID_SHA1_RSA_PKCS;
    	else if(AlgName.equals("RC4"))
    		return CRYPT_ALGID_RC4;
    	else if(AlgName.equals("DES3_CBC"))
    		return CRYPT_ALGID_DES3_CBC;
    	else if(AlgName.equals("SSF33"))
    		return CRYPT_ALGID_SSF33;
    	else if(AlgName.equals("GBSSF33"))
    		return CRYPT_ALGID_GB_SSF33;
    	else if(AlgName.equals("GBSSF33_CBC"))
    		return SGD_SSF33_CBC;
    	else if(AlgName.equals("GBSM1"))
    		return CRYPT_ALGID_GB_SM1;
    	else if(AlgName.equals("GBSM1_CBC"))
    		return SGD_SM1_CBC;
    	else if(AlgName.equals("GBSMS4"))
    		return SGD_SMS4_ECB;
    	else if(AlgName.equals("GBSMS4_CBC"))
    		return SGD_SMS4_CBC;
    	else if(AlgName.equals("GBSM3"))
    		return CRYPT_ALGID_GB_SM3;
    	else if(AlgName.equals("GBECC"))
    		return CRYPT_ALGID_GB_ECC;
    	else if(AlgName.equals("GBECSM3"))
    		return CRYPT_ALGID_GB_ECDSA_SM3;
    	else if(AlgName.equals("IDEA_CBC"))
    		return CRYPT_ALGID_IDEA_CBC;
    	else
    		return 58;
    	    	
    }
    
    public int Crypt_HashFile(String filename,int algID,RecvData recvData){
    	// Local file hash that needs no server. The file is streamed in ibBuffer-sized chunks into
    	// MessageDigest. Error codes are 13 for a missing file, 57 for an unmapped or unsupported
    	// algorithm and 20 for a read failure.
    	int errcode = 0;
    	FileInputStream inputStream = null;
        try {
        	inputStream = new FileInputStream(filename);
			byte buf[] = new byte[ibBuffer];  //设置缓冲区
			int len = 0;
			String strAlg = getAlgorithm(algID);
			
			if(strAlg == null)
				return 57;
			
			MessageDigest mdTemp = MessageDigest.getInstance(strAlg);
            while((len=inputStream.read(buf)) != -1){
                mdTemp.update(buf, 0, len);
            }
            byte[] digesttmp = mdTemp.digest();
            // Unlike the remote calls, the digest is set directly as the whole content of
            // recvData.
            recvData.setRecvData(digesttmp);
            recvData.setReceiveLen(digesttmp.length);
        } catch (FileNotFoundException e) {
        	errcode = 13;
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
		errcode = 57;
		e.printStackTrace();
		} catch (IOException e) {
        	errcode = 20;
            e.printStackTrace();
        } finally {
            if(inputStream != null){
	            try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        return errcode;
    }

    public void clean()
    	throws IOException
    {
    }

    protected void finalize()
    	throws Throwable
    {
    }
    


	

    
    //Tool
    
    public String byteToHex(byte[] b)
    {
        // Returns two lowercase hex digits per byte, with a leading "0" when the high nibble is
        // zero: 0x0A gives "0a" and 0xFF gives "ff". A null array returns null.
        StringBuffer buf = new StringBuffer();
        if(b == null)
            return null;
        for(int i = 0; i < b.length; i++)
            if((b[i] & 0xf0) == 0)
                buf.append("0").append(Integer.toHexString(b[i] & 0xff));
            else
                buf.append(Integer.toHexString(b[i] & 0xff));

        return buf.toString();
    }

    public byte[] getCurrentDateTime()
    {
        // Eight-byte local timestamp: year as high byte then low byte, then month, day, hour
        // (24-hour clock), minute, second and a trailing 0.
        byte buf[] = new byte[8];
        Calendar cal = Calendar.getInstance();
        long year = cal.get(Calendar.YEAR);
        buf[0] = (byte)(year >> 8 & 0xff);
        buf[1] = (byte)(year & 0xffL);
        // Calendar months start at 0, so adding 1 stores January as 1.
        buf[2] = (byte)(cal.get(Calendar.MONTH) + 1);
        buf[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
        buf[4] = (byte)cal.get(Calendar.HOUR_OF_DAY);
        buf[5] = (byte)cal.get(Calendar.MINUTE);
        buf[6] = (byte)cal.get(Calendar.SECOND);
        buf[7] = 0;
        return buf;
    }

    /**
     * Runs the four handshake steps in order, each on a newly opened socket. The same recvData
     * carries each step's reply into the next, and errors are only printed, so later steps still
     * run.
     */
    public void test_auth(RecvData recvData){
    	
    	int errcode = 0;
    	SocketData socketData = Crypt_OpenDevice("Slot1","authclt",1540,0);
    	if(socketData.getErrCode() != 0){
    		System.out.println(CryptError.Crypt_GetErrorMsg(socketData.getErrCode()));
    	}
    	
    	errcode = Crypt_ClientHello(socketData,0,recvData);
    	if(errcode != 0){
    		System.out.println("Crypt_ClientHello:err1="+errcode);
    		System.out.println(CryptError.Crypt_GetErrorMsg(errcode));
    	}
    	
		Crypt_CloseDevice(socketData);
    	
    	
    	// A new socket is opened before each step because the previous step's socket was released
    	// right after use.
    	socketData = Crypt_OpenDevice("Slot1","authclt",1540,0);
    	
    	errcode = Crypt_ServerHello(socketData,recvData.getRecvData(),recvData.getRecvLen(),recvData);
    	
    	if(errcode != 0){
    		System.out.println("Crypt_ServerHello:err="+errcode);
    		System.out.println(CryptError.Crypt_GetErrorMsg(errcode));
    	}
    	
		Crypt_CloseDevice(socketData);
    	
    	socketData = Crypt_OpenDevice("Slot1","authclt",1540,0);
    	
    	errcode = Crypt_ClientAuth(socketData,recvData.getRecvData(),recvData.getRecvLen(),recvData);
    	if(errcode != 0){
    		System.out.println("Crypt_ClientAuth:err="+errcode);
    		System.out.println(CryptError.Crypt_GetErrorMsg(errcode));
    	}
		Crypt_CloseDevice(socketData);
    	

    	socketData = Crypt_OpenDevice("Slot1","authclt",1540,0);
    
    	// recvData1 still holds the ServerHello token here, because Crypt_ClientAuth only replaces
    	// the main data.
    	errcode = Crypt_ServerAuth(socketData,recvData.getRecvData(),recvData.getRecvLen(),recvData.getRecvData1(),recvData.getRecvLen1(),recvData);
    	if(errcode != 0){
    		System.out.println("Crypt_ServerAuth:err="+errcode);
    		System.out.println(CryptError.Crypt_GetErrorMsg(errcode));
    	}
		Crypt_CloseDevice(socketData);
    }
    
    
	/**
	 * Runs the handshake tmp times, once as written, with a fresh client and RecvData each time.
	 * Exceptions are printed so the loop carries on.
	 */
	public static void main(String args[])
            throws InterruptedException
        {
			int tmp = 1;
			for(int i = 0 ; i< tmp;i++){
				AuthClient authCls = new AuthClient();
	
	            RecvData recvData = new RecvData();
	            
	            try
	            {   
	            	authCls.test_auth(recvData);
	            }catch(ArrayIndexOutOfBoundsException xx)
	            {
	            	xx.printStackTrace();
	            }catch(Exception xx)
	            {
	            	xx.printStackTrace();
	            }
	        }
	 }	

}
