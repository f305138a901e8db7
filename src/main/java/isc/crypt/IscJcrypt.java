/*
 * Wraps a native cryptographic device library, reached through JNI, in string-in, string-out
 * methods. These cover opening a device, reading certificates, hashing, signing, verifying,
 * building and opening digital envelopes, and a server-side SSL handshake. Each public operation
 * decodes its text inputs (hex, Base64 or plain text) into byte buffers and calls one or more
 * native functions with the handle held in hProv. It then encodes the bytes produced as hex or
 * Base64. Most methods return the native error code and leave errCode, errMsg, strResult and
 * lenResult on the instance, so callers read those fields before the next call overwrites them.
 */
package isc.crypt;

import isc.base64.Base64;
import isc.log.IscLog;
import isc.util.CommonMethod;

public class IscJcrypt {
    /**
     * Text output of the last successful operation; a failing call leaves the earlier value in
     * place, so check the returned code before reading it.
     */
    public String strResult; 

    /**
     * Prefixed to the begin and end log lines written by openDevice, closeDevice, serverHello and
     * serverAuth.
     */
    public String userInfo = "";
    
    /**
     * One-element in/out length shared by the native calls: methods store the output buffer's
     * capacity here before a call and read the produced length afterwards, which is why it is
     * reset before every call that uses it.
     */
    public int lenResult[] = new int[1];
    /**
     * Last native or parameter error code; every success branch tests it against 0.
     */
    public int errCode;   
    public String errMsg;
    
    /**
     * Filled from hProv by isDeviceOpened(); nonzero means a handle is held.
     */
    public int isDeviceOpened;    
    public String serialNumber;
    
    static {
        // Runs once when the class is initialised; if the library cannot be loaded, class
        // initialisation fails and no method here can be used.
        System.loadLibrary("IscJcryptApi");
    }

    // /////////////////////
    // private data
    // /////////////////////
    private int hProv = 0; // 初始化的容器句柄

    /**
     * Capacity for signature, signed-data and SSL message buffers; outputs are cut to the length
     * the native side reports in lenResult.
     */
    private int MAX_BUFF_LENGTH = 4096; // 输出结果的最大长度
    /**
     * Capacity for certificate and key-info buffers when they are filled from hex; Base64 input
     * replaces them with arrays sized to the decoded data.
     */
    private int MAX_CERT_LENGTH = 2048; // 证书的最大长度

    // /////////////////////
    // const values
    // /////////////////////
    // ----SignData、VerifySign---
    private int AT_KEYEXCHANGE = 1; // 密钥交换

    private int AT_SIGNATURE = 2; // 数字签名

    // ----GetPublicKey-----------
    private int CAPUBKEY = 0; // CA公钥

    private int PUBKEY_CERTIFICATE = 0x20; // 数字证书

    private int PUBKEY_RSA_PKCS1 = 0x30; // PKCS#1格式公钥: RSAPublicKey
                                         // ::= SEQUENCE { modulus INTEGER, -- n publicExponent
                                         // INTEGER, -- e }

    private int PUBKEY_RSA_MODULUS = 0x40; // PUBKEY只读取公钥modulus

    private int SIGN_HASHED_DATA = 0x10; // 签名数据已经HASH过

    private int SIGN_INCLUDE_NONE = 0x0; // 不包含原文

    private int SIGN_INCLUDE_DATA = 0x1; // 包含原文

    private int SIGN_INCLUDE_CERT = 0x1; // 包含数字证书

    private int SIGN_EXCLUDE_SIGN = 0x4; // 仅输出签名结果

    private int SIGN_INCLUDE_ATTR = 0x8; // 包含签名属性
    
    /**
     * The two format values differ only in bit 0x10000: methods test SIGN_FORMAT_B64 to pick
     * Base64 over hex, then test 0x10000 to pick Base64.encodeLfCr over Base64.encode.
     */
    private int SIGN_FORMAT_B64 = 0x400000; // Base64	 
	private int SIGN_FORMAT_B64CRLF = 0x410000; // Base64 with crlf
    
	/**
	 * Returned for empty or mis-sized input, in most cases before any native call is made.
	 */
	private int ERR_DATA_LENGTH = 0x9; // 数据长度错误
	private int ERR_FUNCTION_PARAM = 0xB; // 函数参数错误
    
    // ------OpenDevice-----------
    private int CRYPT_PROV_TYPE_FILE = 0x100; // 软件设备


    private int CRYPT_PROV_TYPE_IC = 0x101; // IC卡


    private int CRYPT_PROV_TYPE_IKEY = 0x102; // IKey设备


    private int CRYPT_PROV_TYPE_CARD = 0x103; // 金卡工程设备


    private int CRYPT_PROV_TYPE_SBOX = 0x104; // SBOX设备


    private int CRYPT_PROV_TYPE_GPKCS11 = 0x200; // 国密PKCS11设备


    private int CRYPT_PROV_TYPE_RPKCS11 = 0x204; // RSA PKCS11设备


    /**
     * Provider type used when openDevice receives 0.
     */
    private int CRYPT_PROV_TYPE_APKCS11 = 0x604; // 其他厂商PKCS11设备  
    
    
    // //////////////////////
    // JNI 接口
    // C++层返回执行结果
    // /////////////////////
    private native int Crypt_OpenDevice(int[] ptr_hProvHandle,
            byte[] param_ContainerName, String param_ProvName,
            int dwProvType, int dwFlags);

    private native int Crypt_CloseDevice(int hProvHandle);

    private native int Crypt_WriteCert(int hProvHandle, int dwCertNo,
            byte[] ptr_bCert, int dwLength);

    /**
     * Native convention used throughout: each int[] argument is a one-element in/out length set to
     * the capacity before the call and holding the produced length after it, and the int result is
     * an error code with 0 for success.
     */
    private native int Crypt_ReadCert(int hProvHandle, int dwCertNo,
            byte[] ptr_bOut, int[] ptr_Outlen);

    private native int Crypt_ReadPublicKey(int hProvHandle,
            int dwCertAttribute, byte[] ptr_PublicKey, int[] ptr_PublicKeyLen);

    private native int Crypt_GenRandom(int hProvHandle, int dwLen,
            byte[] ptr_bRandom);

    private native int Crypt_Encrypt(int hProvHandle, byte[] ptr_bData,
            int dwLen, int dwAlgId, byte[] param_Iv, int[] Ptr_bEncDataLen,
            byte[] ptr_bEncData, int i);

    private native int Crypt_Decrypt(int hProvHandle, byte[] ptr_bEncData,
            int dwEncDataLen, int dwAlgId, byte[] param_Iv, int[] Ptr_bDecDataLen,
            byte[] ptr_bDecData, int i);

    private native int Crypt_PublicEncrypt(int hProvHandle, byte[] ptr_bData,
            int dwLen, int dwAlgId, byte[] param_pbPubilcKey,
            int[] Ptr_bEncDataLen, byte[] ptr_bEncData, int pubKeyLen);

    private native int Crypt_PrivateDecrypt(int hProvHandle,
            byte[] ptr_bEncData, int dwEncDataLen, int dwAlgId,
            byte[] ptr_bDecData, int[] Ptr_bDecDataLen);

    // 以明文为输入, 输出为ASN1 DER编码后的ContentInfo
    private native int Crypt_SignData(int hProvHandle, byte[] ptr_bData,
            int dwLen, int dwAlgId, int dwKeySpec, byte[] ptr_bSign,
            int[] Ptr_SignLen);

    private native int Crypt_VerifySign(int hProvHandle, byte[] ptr_bData,
            int dwLen, int dwAlgId, int dwKeySpec, byte[] ptr_bSign,
            int dwSignLength, byte[] ptr_bPublicKey, int dwKeyLength);

    private native int Crypt_VerifySignFile(int hProvHandle, String fileName,
            int dwAlgId, int dwKeySpec, byte[] ptr_bSign, int dwSignLength,
            byte[] ptr_bPublicKey, int dwKeyLength);

    private native int Crypt_Hash(int hProvHandle, byte[] ptr_bData,
            int dwDataLength, int dwAlgId, byte[] ptr_bHash, int[] Ptr_bHashLen);

    private native int Crypt_HashFile(int hProvHandle, String fileName,
            int dwAlgId, byte[] ptr_bHash, int[] ptr_HashLen);

    private native int Crypt_GetErrorMsg(int dwErrorCode, byte[] ptrErrorMsg,
            int nMaxLength);

    /**
    * For SSL Client Authentication
    * @param hProvHandle
    * @param nFlags
    * @param param_bResult
    * @param Ptr_bResultLen
    * @return dwErrorCode
    */
    private native int Crypt_ClientHello(int hProvHandle,
   		 								 int nFlags,
   		 								 byte[] param_bResult,
   		 								 int[] Ptr_bResultLen);
    
    /**
     * For SSL Client Authentication
     * @param hProvHandle
     * @param param_ClientHello
     * @param nClientHelloLength
     * @param ptr_bServerHello
     * @param Ptr_bResultLen
     * @param ptr_bServerRandom
     * @param Ptr_bServerRandomLen
     * @return dwErrorCode
     */
    private native int Crypt_ServerHello(int hProvHandle,
   		 								 byte[] param_ClientHello,
   		 								 int nClientHelloLength,
   		 								 byte[] ptr_bServerHello,
   		 								 int[] Ptr_bResultLen,
   		 								 byte[] ptr_bServerRandom,
   		 								 int[] Ptr_bServerRandomLen);
    
    /**
     * For SSL Client Authentication
     * @param hProvHandle
     * @param param_bServerHello
     * @param nServerHelloLength
     * @param param_bResult
     * @param Ptr_bResultLen
     * @return dwErrorCode
     */
    private native int Crypt_ClientAuth(int hProvHandle,
   		 								byte[] param_bServerHello,
   		 								int nServerHelloLength,
   		 								byte[] param_bResult,
   		 								int[] Ptr_bResultLen);
    
    /**
     * For SSL Client Authentication
     * @param hProvHandle
     * @param param_bClientAuth
     * @param nClientAuthLength
     * @param param_ServerRandom
     * @param nServerRandomLength
     * @param ptr_bResult
     * @param Ptr_bResultLen
     * @param ptr_bSK
     * @param Ptr_bSKLen
     * @return dwErrorCode
     */
    private native int Crypt_ServerAuth(int hProvHandle,
   		 								byte[] param_bClientAuth,
   		 								int nClientAuthLength,
   		 								byte[] param_ServerRandom,
   		 								int nServerRandomLength,
   		 								byte[] ptr_bResult,
   		 								int[] Ptr_bResultLen,
   		 								byte[] ptr_bSK,
   		 								int[] Ptr_bSKLen);
    
    // 以明文为输入, 输出为ASN1 DER编码后的ContentInfo
    // lpszTime 为空串的时候，由设备生成相应的UTCTime
    private native int Crypt_SignData(int hProvHandle,
            byte[] lpszData, int dwLen, int dwAlgId,
            byte[] lpszTime, int dwFlags,
            byte[] ptr_bSignedData, int[] Ptr_SignedDataLen);    
    
    /**
     * Crypt_Sign takes plain data and Crypt_SignHash a precomputed digest; sign() chooses between
     * them by the SIGN_HASHED_DATA flag.
     */
    private native int Crypt_Sign(int hProvHandle,
            byte[] lpszData, int dwLen, int dwAlgId, int dwKeySpec,
            byte[] ptr_bSignedData, int[] Ptr_SignedDataLen);
    
    private native int Crypt_SignHash(int hProvHandle,
    		byte[] lpszHashData, int dwHashDataLen, int dwAlgId, int dwKeySpec,
    		byte[] ptr_bSignedData, int[] Ptr_SignedDataLen);
       
    // dwFlags的定义要和签名时的dwFlags定义一致
    private native int Crypt_VerifySignedData(int hProvHandle, byte[] ptr_bSignedData, int dwSignedDataLen, int dwFlags, byte[] ptr_bVerifyData, int dwDataLen, byte[] ptr_bCert, int dwCertLen);

    /**
     * Reads the hash algorithm id out of signed data; verifySignFile uses it so the file is hashed
     * with the algorithm the signature was made with.
     */
    private native int Crypt_GetHashAlgId(byte[] ptr_bSignedData, int dwSignedDataLen, int[] Ptr_dwHashAlgId);
    
    private native int Crypt_EncryptData(int hProvHandle, byte[] lszInData, int dwInDataLen, int dwAlgId, byte[] lpszEncryptedData, int[] Ptr_EncryptedDataLen, byte[] lpszReserveData, int dwReserveDataLen);
    
    private native int Crypt_DecryptData(int hProvHandle, byte[] lpszDecryptData,  int dwDecryptDataLen,  int dwAlgId, byte[] lpszReserveData,  int[] Ptr_bOutDataLen,  byte[] lpszOutData, int dwOutDataFlags);    
    
    private native int Crypt_EnvelopData(int hProvHandle, byte[] lpszData, int dwDataLen, int dwEncAlgId,
   		 byte[] lpszReceiverCert, int dwReceiverCertLen,
   		 int dwSignAlgId, byte[] lpszTime,
   		 int dwFlags, byte[] Ptr_bEnvelopData,
   		 int[] Ptr_dwEnvelopDataLen);  
    
    private native int Crypt_VerifyEnvelopedData(int hProvHandle, byte[] lpbEnvelopedData, int dwEnvelopedDataLen,
    		byte[] lpszEncKeyValue, int dwEncKeyValueLen,
    		byte[] lpbSignerCert, int dwSignerCertLen,
    		byte[]  lpszData, int[] lpdwDataLen);
    
    private native int Crypt_Login(int hProvHandle, String passwd);
    

    /**
     * Every signing, hashing and envelope method resolves its algorithm name through this call and
     * stops on a nonzero result.
     */
    private native int Crypt_AlgNameToAlgId(String strAlgName,int[] dwAlgId);
    
    /**
     * signFile uses this to derive the digest algorithm that matches the chosen signature
     * algorithm.
     */
    private native int Crypt_SignAlgIdToHashAlgId( int dwSignAlgId, int[] dwHashAlgId);

    private native int Crypt_StringToBinary( String lpszDataString, int dwFlags, int dwReserved, byte[] lpszStringData, int dwStringDataLen);
    
    /**
     * Callers take the return value as the number of bytes written and pass it on as the data
     * length.
     */
    private native int HexStringToByteArray( String HexString,byte[] bByte, int len);

    private native int StringToByteArray( String srcString,byte[] bByte, int len);
    
    private native int MemCmp( byte[] bByte1,byte[] bByte2, int len);
    
    private native int MemMove( byte[] bDestByte,byte[] bSrcByte, int len);
    
    private native int  GetCertInfo( int bPublicKeyLength, byte[] pbPublicKey, int dwOpCode, int[] dwOutBufferLen, byte[] pbOutBuffer );
    
    private static native int HexStringToByte( String szHexString, byte[] bByte);

    private static native int Time_StrToByte( String szTime, byte[] pbTime);
    
    private static native String Time_ByteToStr(byte[] pbTime);
    
    private static native String ByteToHexString( byte[] bData,int dwDataLen);
    
    private static native int toByteArrayLen(String strData, byte[] bData, int len);

	/**
	 * Writes the begin and end markers of the device and handshake methods.
	 */
	private IscLog iscJcryptLog = new IscLog();
    
	
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo; 
	}
	
	// //////////////////////
	// 打开设备
	// //////////////////////
    public int openDevice(String strProvider, String strContainer, int dwProvType, String passwd) {
        iscJcryptLog.printf(userInfo + "--openDevice()--begin!");
        int tmpProv[] = new int[1];

        // 关闭设备后重新打开
        if (hProv != 0) closeDevice();

        // Empty arguments fall back to fixed defaults for provider, container and password, and a
        // zero provider type falls back to CRYPT_PROV_TYPE_APKCS11.
        if (isEmpty(strProvider)) strProvider = "authclt";

        if (isEmpty(strContainer)) strContainer = "slot1";
        
        if (isEmpty(passwd)) passwd = "88880001";
        
        if (dwProvType == 0) dwProvType = CRYPT_PROV_TYPE_APKCS11;

        byte[] byteContainer = CommonMethod.strToByte(strContainer);

        // The native call writes the new handle into tmpProv[0]; hProv is replaced only after a
        // zero return, so a failed open leaves hProv at 0.
        errCode = Crypt_OpenDevice(tmpProv, byteContainer, strProvider, dwProvType, 0);

        if (errCode == 0) {
            hProv = tmpProv[0];
            // Login runs only after a successful open and its code replaces the open result, so
            // the return value reflects the password check; the handle stays in hProv even if
            // login fails, and strResult is set to the container name either way.
            errCode = Crypt_Login(hProv, passwd);
            makeErrMsg(errCode);
            errMsg = "打开加密设备时验证用户口令--" + errMsg;
            strResult = strContainer;
        } else {
            makeErrMsg(errCode);
            errMsg = "打开设备--" + errMsg;
        }

        iscJcryptLog.printf(userInfo + "--openDevice()--end!");
        return errCode;
    }
    
    /**
     * Callers treat a result of 64 as Base64 text and any other value as hex.
     */
    private int Crypt_GetStringType( String str ) {
    	return Base64.getStringType(str);
    }
    
    /**
     * The shorter overloads supply the same defaults that the full openDevice applies to empty
     * arguments.
     */
    public int openDevice(String strProvider, String strContainer, int dwProvType) {

        return openDevice(strProvider, strContainer, dwProvType, "88880001");

    }

    public int openDevice(String strProvider, String strContainer) {

        return openDevice(strProvider, strContainer, CRYPT_PROV_TYPE_APKCS11, "88880001");

    }

    public int openDevice(String strProvider) {

        return openDevice(strProvider, "slot1", CRYPT_PROV_TYPE_APKCS11, "88880001");

    }

    public int openDevice() {

        return openDevice("authclt", "slot1", CRYPT_PROV_TYPE_APKCS11, "88880001");

    }

    // 判断设备是否打开，系统通过判断hProv是否等于0来检测设备是否打开。
    public int isDeviceOpened() {
        // Always reports success; the actual answer is left in the isDeviceOpened field.
        errCode = 0;

        isDeviceOpened = hProv;

        makeErrMsg(errCode);
        errMsg = "查询设备--" + errMsg;

        return errCode;

    }

    // 关闭加密设备
    public int closeDevice() {
    	iscJcryptLog.printf(userInfo + "--closeDevice()--begin!");
        // The native close runs only for a nonzero handle; with no handle, errCode keeps the value
        // the previous call left, and that value is returned.
        if (hProv != 0) errCode = Crypt_CloseDevice(hProv);
        // Cleared whatever the close returned, so a failed close still marks the device as closed.
        hProv = 0;

        makeErrMsg(errCode);
        errMsg = "关闭加密设备--" + errMsg;
	    iscJcryptLog.printf(userInfo + "--closeDevice()--end!");
        return errCode;
    }

    // 生成错误信息
    private void makeErrMsg(int errCode) {
        // The native side fills at most 200 bytes and returns the message length, which bounds the
        // String; the bytes are decoded with the platform default charset.
        byte[] byteMsg = new byte[200];
        int len = Crypt_GetErrorMsg(errCode, byteMsg, 200);
        errMsg = new String(byteMsg, 0, len);
    }

    // 根据错误码获取错误描述
    public String getErrMsg(int errCode) {
        // Same lookup as makeErrMsg, but it also overwrites errMsg, so a later getErrMsg() returns
        // this text.
        byte[] byteMsg = new byte[200];
        int len = Crypt_GetErrorMsg(errCode, byteMsg, 200);
        errMsg = new String(byteMsg, 0, len);

        return errMsg;
    }

    // 根据错误码获取错误描述，带前缀字符串
    public String getErrMsg(String strFront, int errCode) {
        // An empty prefix yields the plain message; otherwise the result is prefix, two dashes,
        // then the message.
        if (isEmpty(strFront)) {
            return getErrMsg(errCode);
        }
        else {
            return strFront + "--" + getErrMsg(errCode);
        }

    }

    // 返回错误信息
    public String getErrMsg() {
        return errMsg;
    }

    /*
     * 说明： 读取证书 参数：dwCertNo 证书序号; dwFlags 含SIGN_FORMAT_B64时以Base64输出，否则为16进制
     * errCode 为错误码; strResult为执行结果
     */
    public int readCert(int dwCertNo, int dwFlags) {
        byte[] byteCER = new byte[MAX_CERT_LENGTH];

        // Capacity passed in; on success lenResult[0] holds the certificate length and only that
        // many bytes are encoded.
        lenResult[0] = MAX_CERT_LENGTH;

        errCode = Crypt_ReadCert(hProv, dwCertNo, byteCER, lenResult);
        if (errCode == 0) {
        	if ( (dwFlags & SIGN_FORMAT_B64) != 0 )
        		strResult = Base64.encode(byteCER, lenResult[0]);	
        	else   
        		strResult = ByteToHexString(byteCER, lenResult[0]);
        }

        makeErrMsg(errCode);
        errMsg = "读出证书--" + errMsg;
        return errCode;
    }

    /*
     * 读取证书，结果以16进制输出
     */
    public int readCert(int dwCertNo) {
        return readCert(dwCertNo, 0);
    }
    
    /**
	 * 说明：对数据做摘要 参数：strData 需要做摘要的数据 lenData 需要做摘要的数据的长度(字节数)
	 * 若lenData=0，则系统自动按strData的字符串长度处理 strAlgid 摘要算法，为空时用SHA1
	 * errCode 为错误码; strResult为执行结果
	 * dwFlags 输出格式:如果dwFlags==0，则输出16进制的摘要结果; 含SIGN_FORMAT_B64
	 * 则以Base64编码结果输出
	 */
	public int digestData(String strData, int lenData, String strAlgid, int dwFlags) {
		// 64 bytes is the digest capacity handed to Crypt_Hash through lenResult.
		byte[] byteHash = new byte[64];
		int hashAlgid[] = new int[1];

		// Empty data is rejected with ERR_FUNCTION_PARAM before the device is touched.
		if (isEmpty(strData)) {
			errCode = ERR_FUNCTION_PARAM;
			makeErrMsg(errCode);
			errMsg = "数据摘要--" + errMsg;

			return errCode;
		}

		if (lenData == 0) lenData = strData.length();
		
		int lenBuf = lenData * 2;
		byte[] byteData = new byte[lenBuf];
		int len;
		// Data is hex-decoded only when its length is exactly twice lenData. Example: "0A1B" with
		// lenData 2 gives 4 == 4 and two bytes are hashed; with lenData 0, lenData becomes 4, 8 !=
		// 4, and the same string is hashed as text.
		if (lenData*2 == strData.length() )
			len = HexStringToByteArray(strData, byteData, lenData);
		else {
			byteData = CommonMethod.strToByte(strData);
			// The length passed on leaves out the last byte of the array returned by
			// CommonMethod.strToByte.
			len = byteData.length - 1;
		}		
		
		if (isEmpty(strAlgid)) strAlgid = "SHA1";
		errCode = Crypt_AlgNameToAlgId(strAlgid, hashAlgid);

		// Hashing runs only if the algorithm name resolved; lenResult is reset to the 64-byte
		// capacity right before the call.
		if (errCode == 0) {
			lenResult[0] = 64;
			errCode = Crypt_Hash(hProv, byteData, len, hashAlgid[0], byteHash, lenResult);
		}

		if (errCode == 0) {
			// Base64 is chosen by SIGN_FORMAT_B64, then bit 0x10000 selects encodeLfCr; with
			// neither, the digest is returned as hex.
			if ((dwFlags&SIGN_FORMAT_B64) != 0 ){
				if ((dwFlags&0x10000) == 0 )
					strResult = Base64.encode(byteHash, lenResult[0]);
				else
					strResult = Base64.encodeLfCr(byteHash, lenResult[0]);				
			} else
				strResult = ByteToHexString(byteHash, lenResult[0]);
		}

		// errMsg is rebuilt on success too, from code 0, with the step label in front.
		makeErrMsg(errCode);
		errMsg = "数据摘要--" + errMsg;

		return errCode;
	}

	public int digestData(String strData, int lenData, String strAlgid) {
		return digestData(strData, lenData, strAlgid, 0);
	}

	public int digestData(String strData) {

		return digestData(strData, 0, "SHA1", 0);

	}

    /*
     * 说明：数字签名，签名算法为空时用SHA1withRSA 参数 strData 参与签名的数据
     * errCode 为错误码;strResult为执行结果
     */
    public int sign(String strData, int lenData, String strSignAlgId,int flags) {
        byte[] byteSign = new byte[MAX_BUFF_LENGTH];
        int signAlgid[] = new int[1];

        if (isEmpty(strData)) {
            errCode = ERR_FUNCTION_PARAM;
            makeErrMsg(errCode);
            errMsg = "数字签名--" + errMsg;

            return errCode;
        }
        if (lenData == 0) lenData = strData.length();
        
        int lenBuf = lenData*2;
        byte[] byteData = new byte[lenBuf];
        int srcLen;
        
        // With SIGN_HASHED_DATA the input is a digest: Base64 text is decoded as is, otherwise it
        // must be hex of exactly lenData bytes, and any other length returns ERR_DATA_LENGTH
        // without signing.
        if ((flags & SIGN_HASHED_DATA) != 0) {  
        	int nType = Crypt_GetStringType(strData);
			if (nType == 64) { 
				byteData = Base64.decode(strData);
	    		srcLen = byteData.length;
			} else {
				if (lenData*2 != strData.length())  {
					errCode = ERR_DATA_LENGTH;
					makeErrMsg(errCode);
					errMsg = "数字签名--" + errMsg;
					return errCode;
				}
				srcLen = HexStringToByteArray(strData, byteData, lenData);			
			}
        } else {
        	// Without SIGN_HASHED_DATA the same hex-or-text rule as digestData applies.
        	if (lenData*2 == strData.length() )
        		srcLen = HexStringToByteArray(strData, byteData, lenData);
    		else {
    			byteData = CommonMethod.strToByte(strData);
    			srcLen = byteData.length - 1;
    		}        		
    	}
            
        if (isEmpty(strSignAlgId)) strSignAlgId = "SHA1withRSA";

        errCode = Crypt_AlgNameToAlgId(strSignAlgId, signAlgid);
        if (errCode != 0) {
            makeErrMsg(errCode);
            errMsg = "数字签名--" + errMsg;

            return errCode;
        }

        // Capacity is reset after the name lookup; the key spec is always AT_SIGNATURE.
        lenResult[0] = MAX_BUFF_LENGTH;
        
        if ((flags & SIGN_HASHED_DATA) != 0)
     	   errCode = Crypt_SignHash(hProv, byteData, srcLen, signAlgid[0], AT_SIGNATURE, byteSign, lenResult);
        else 
        	errCode = Crypt_Sign(hProv, byteData, srcLen, signAlgid[0], AT_SIGNATURE, byteSign, lenResult);

        if (errCode == 0) {
            // Output format follows the same SIGN_FORMAT_B64 and 0x10000 tests as digestData.
            if ((flags & SIGN_FORMAT_B64) != 0 ){ 
            	if ((flags & 0x10000) == 0 )
            		strResult = Base64.encode(byteSign, lenResult[0]);
            	else
            		strResult = Base64.encodeLfCr(byteSign, lenResult[0]);
            } else
            	strResult = ByteToHexString(byteSign, lenResult[0]);
        }

        makeErrMsg(errCode);
        errMsg = "数字签名--" + errMsg;

        return errCode;    
    }

	/**
	 * Flags 0 means plain (not pre-hashed) input and hex output.
	 */
	public int sign(String strData, int lenData, String strSignAlgId){
	    return sign( strData, lenData, strSignAlgId,0);
	}
	
    public int sign(String strData) {
        return sign( strData, 0, null,0);
    }
  
    /**
     * Builds signed data with the Crypt_SignData overload that takes a time and flags, unlike
     * sign(), which calls Crypt_Sign or Crypt_SignHash; input decoding follows sign().
     */
    public int signData(String strData,
	        int lenData,
	        String strSignAlgId,
	        String strTime,
	        int flags) {
		
      	byte[] byteSign = new byte[MAX_BUFF_LENGTH];
      	// Eight-byte time buffer passed to the native call; it stays zeroed unless Time_StrToByte
      	// fills it.
      	byte[] byteTime = new byte[8];
		int signAlgid[] = new int[1];
		
        // Empty data returns ERR_DATA_LENGTH here, where sign() returns ERR_FUNCTION_PARAM.
        if (isEmpty(strData)) {
            errCode = ERR_DATA_LENGTH;
            makeErrMsg(errCode);
            errMsg = "数字签名--" + errMsg;

            return errCode;
        }
	     
        if (lenData==0) lenData = strData.length();
	    int lenBuf = lenData*2;
	    byte[] byteData = new byte[lenBuf];
	    
	    // Only with SIGN_INCLUDE_ATTR is a supplied time converted into byteTime; when strTime is
	    // empty the current date is formatted into strTime and byteTime is left as allocated.
	    if ((flags & SIGN_INCLUDE_ATTR) != 0 ) {
	    	if (isEmpty(strTime)) strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
	    	else Time_StrToByte(strTime, byteTime);
	    }

	    int srcLen;
	    if ((flags & SIGN_HASHED_DATA) != 0)  { 
			int nType = Crypt_GetStringType(strData);
			// Clearing bit 0 (SIGN_INCLUDE_DATA) keeps a hashed input from being embedded; the
			// 0xfffffe mask also drops bits 24 to 31.
			flags = flags & 0xfffffe ;
			if (nType == 64) {
				byteData = Base64.decode(strData);
				srcLen = byteData.length;
			} else {
				//是16进制不是base64
				if (lenData*2 != strData.length()) {
	                errCode = ERR_DATA_LENGTH;
	                makeErrMsg(errCode);
	                errMsg = "数字签名--" + errMsg;
	    			return errCode;
				}	    				   
	    		srcLen = HexStringToByteArray(strData, byteData, lenData);
			}
		} else {
			if (lenData*2 == strData.length() )
				srcLen = HexStringToByteArray(strData, byteData, lenData);
			else {
				byteData = CommonMethod.strToByte(strData);
				srcLen = byteData.length - 1;
			}
		}	    	    
	    if (isEmpty(strSignAlgId)) strSignAlgId = "SHA1withRSA";

	    errCode = Crypt_AlgNameToAlgId(strSignAlgId, signAlgid);
	    if (errCode != 0) {
	        makeErrMsg(errCode);
	        errMsg = "数字签名--" + errMsg;

	        return errCode;
	    }
	    // Only the low byte reaches the native call, so format bits act in Java alone. Example:
	    // flags 0x400011 becomes 0x400010 above and 0x10 here, while Base64 output is still chosen
	    // below.
	    int dwFlags = flags & 0xff;

	    lenResult[0] = MAX_BUFF_LENGTH;
	    errCode = Crypt_SignData(hProv, byteData, srcLen, signAlgid[0], byteTime, dwFlags, byteSign, lenResult);
	    
	    if (errCode == 0) {
	    	if ((flags & SIGN_FORMAT_B64) != 0 ){	  
	    		if ((flags & 0x10000) == 0 )
	    			strResult = Base64.encode(byteSign, lenResult[0]);
	    		else
	    			strResult = Base64.encodeLfCr(byteSign, lenResult[0]);
	    	}
	    	else
	    		strResult = ByteToHexString(byteSign, lenResult[0]);
	    }
	    
	    makeErrMsg(errCode);
	    errMsg = "数字签名--" + errMsg;
	    
	    return errCode;
    }
  
	/**
	 * These overloads pass flags 0: plain input, no attributes, hex output.
	 */
	public int signData(String strData, int lenData, String strSignAlgId, String strTime) 
		{
		return signData(strData, lenData, strSignAlgId, strTime, 0);
		}
	
	public int signData(String strData, int lenData, String strSignAlgId) 
		{
		return signData(strData, lenData, strSignAlgId, null, 0);
		} 
	
	public int signData(String strData) 
		{
		return signData(strData, 0, "SHA1withRSA", null, 0);
		}
	
    /**
     * True for null or zero length; a string of spaces counts as non-empty.
     */
    private boolean isEmpty(String str) {
		if (str == null || str.equals(""))	return true;
		else return false;
	}    
    
    /**
     * Signs a file by hashing it on the device with the digest algorithm that matches the
     * signature algorithm, then signing that digest with SIGN_HASHED_DATA set.
     */
    public int signFile(String strFileName,String strSignAlgId,String strTime,int flags) {
      	
    	int dwFlags = 0;
    	byte[] byteSign = new byte[MAX_BUFF_LENGTH];
    	byte[] byteHash = new byte[64];
    	int lenHash[] = new int[1];
    	int signAlgid[] = new int[1];
    	int hashAlgid[] = new int[1];

    	byte[] byteTime = new byte[8];

    	// Only the low five bits reach the native call. Example: flags 0x410008 gives 0x08 here
    	// and 0x18 once SIGN_HASHED_DATA is added; the 0x410000 part only selects Base64 with
    	// encodeLfCr.
    	dwFlags = flags & 0x1f;
    	
        // Fails with a fixed message and no native error lookup.
        if (isEmpty(strFileName)) {
        	errCode = ERR_DATA_LENGTH;
        	errMsg = "文件签名－被签名文件名为空字符串(0x9)";
	        return errCode;
        }
		
    	// Here a supplied or defaulted time is always converted into byteTime.
    	if ((dwFlags & SIGN_INCLUDE_ATTR) != 0 ) {
	    	if (isEmpty(strTime)) strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
	    	Time_StrToByte(strTime, byteTime);
	    }
    	
	    if (isEmpty(strSignAlgId)) strSignAlgId = "SHA1withRSA";
	    
	    errCode = Crypt_AlgNameToAlgId(strSignAlgId,signAlgid);
	    // The digest algorithm is derived only if the signature algorithm name resolved; either
	    // failure ends the method.
	    if (errCode == 0) errCode = Crypt_SignAlgIdToHashAlgId(signAlgid[0], hashAlgid);

	    if (errCode != 0) {
	        makeErrMsg(errCode);
            errMsg = "文件签名--" + errMsg;
	        return errCode;
	    }
	        
	    // The file digest may use up to 64 bytes; its real length, not the capacity, is passed to
	    // the signer.
	    lenHash[0] = 64;
	    errCode = Crypt_HashFile(hProv, strFileName, hashAlgid[0], byteHash, lenHash);
	   
	    if (errCode == 0) {
		    lenResult[0] = MAX_BUFF_LENGTH; 
		    dwFlags |= SIGN_HASHED_DATA; 				        
		    errCode = Crypt_SignData(hProv, byteHash, lenHash[0], signAlgid[0], byteTime,
		    		dwFlags, byteSign, lenResult);
	    }
		
	    if (errCode == 0) {
	           if ((flags & SIGN_FORMAT_B64) != 0 ){
	           	if ((flags & 0x10000) == 0 )
	           		strResult = Base64.encode(byteSign, lenResult[0]);
	           else
	           	strResult = Base64.encodeLfCr(byteSign, lenResult[0]);  
	           } else
	        	strResult = ByteToHexString(byteSign, lenResult[0]);
	    }

	    makeErrMsg(errCode);
	    errMsg = "文件签名--" + errMsg;

	    return errCode;
    }

    public int signFile(String strFileName) {
    	return signFile(strFileName, "SHA1withRSA", null, 0);
    }

    /*
     * 数字签名验证
     */
    public int verify(String strSignedData,
            String strSrcData,
            int lenSrcData,
            String strKeyInfo,
            int flags,
            String strSignAlgId) {

        // Default buffers; Base64 inputs replace them with arrays sized exactly to the decoded
        // data.
        byte[] byteSign = new byte[MAX_BUFF_LENGTH]; 
        byte[] byteData; 
        byte[] byteKeyInfo = new byte[MAX_CERT_LENGTH]; 
        int signAlgid[] = new int[1];
      
        int srcLen;
        int lenSign;
        int lenKeyInfo = 0;
        int keySpec;
        int nType = 0;

        // Signature, source data and key info are all required.
        if (isEmpty(strKeyInfo) || isEmpty(strSignedData) || isEmpty(strSrcData)) {
            errCode = ERR_FUNCTION_PARAM;
            makeErrMsg(errCode);
            errMsg = "验证签名--" + errMsg;

            return errCode;
        }
        
        nType = Crypt_GetStringType(strSignedData);
		if (nType == 64) { 
			byteSign = Base64.decode(strSignedData);
	        lenSign = byteSign.length;
		} else lenSign = HexStringToByteArray(strSignedData, byteSign, MAX_BUFF_LENGTH);
               
        // lenSrcData is not defaulted from the string length here; the hex path is taken only when
        // the string is exactly twice that long.
        int lenBuf = lenSrcData * 2;
        byteData = new byte[lenBuf];        

        if (lenSrcData*2 == strSrcData.length() )
        	srcLen = HexStringToByteArray(strSrcData, byteData, lenSrcData);      	
        else {
        	byteData = CommonMethod.strToByte(strSrcData);
			srcLen = byteData.length - 1;
		}

        // Zero flags default to 0x20000000; the top byte gives the key type, 0x20000000 /
        // 0x1000000 = 0x20.
        if (flags == 0) flags = 0x20000000;
        // 高8位为密钥类型
        nType = flags / 0x1000000;
        //------------------公钥卡验证------------------//
		if(nType == 0x50 || nType == 0x51 || nType == 0x52)
		{
			 // Types 0x50 to 0x52 take strKeyInfo as string bytes rather than hex or Base64, 0x50
			 // is handled as 0x52, and the type itself becomes keySpec.
			 if(nType == 0x50) nType = 0x52;
		
			byteKeyInfo = CommonMethod.strToByte(strKeyInfo);
			lenKeyInfo = byteKeyInfo.length - 1;
			keySpec = nType;
		}
		else{
			//---------------------------------------------//			
			nType = Crypt_GetStringType(strKeyInfo);
	        // Any other type decodes strKeyInfo as Base64 or hex and passes the flags' top byte
	        // unchanged as keySpec.
	        if (nType == 64) {
	        	byteKeyInfo = Base64.decode(strKeyInfo);
		        lenKeyInfo = byteKeyInfo.length;
	        } else {
		        lenKeyInfo = HexStringToByteArray(strKeyInfo, byteKeyInfo, MAX_CERT_LENGTH); 
	        }
	        keySpec = flags / 0x1000000;
		}

        if (isEmpty(strSignAlgId)) strSignAlgId = "SHA1withRSA";

        errCode = Crypt_AlgNameToAlgId(strSignAlgId, signAlgid);
        if (errCode != 0) {
            makeErrMsg(errCode);
            errMsg = "验证签名--" + errMsg;
            return errCode;
        }
        
        // The native verify result is the return value; 0 means the signature matched.
        errCode = Crypt_VerifySign(hProv, byteData, srcLen, signAlgid[0], keySpec, byteSign, lenSign, byteKeyInfo,lenKeyInfo);

        makeErrMsg(errCode);
        errMsg = "验证签名--" + errMsg;
        return errCode;
    }


	/**
	 * Flags 0 here resolve to key type 0x20 with SHA1withRSA.
	 */
	public int verify(String strSignedData, String strSrcData, int lenSrcData, String strKeyInfo) {
		return verify(strSignedData, strSrcData, lenSrcData, strKeyInfo, 0, "SHA1withRSA");
	} 

	/**
	 * Verifies signed data with Crypt_VerifySignedData and flags 0; source data and certificate
	 * are optional and are passed with length 0 when empty.
	 */
	public int verifySign(String strSignedData, String strSrcData, int lenSrcData, String strCert) {

        byte[] byteSign = new byte[MAX_BUFF_LENGTH];
        byte[] byteData;
        byte[] byteCert = new byte[MAX_CERT_LENGTH]; 
      
        int srcLen;
        int lenSign;
        int lenCert;
        int nType;
   		
		// Fails with a fixed message and no native error lookup.
		if (isEmpty(strSignedData)) {				
			errMsg = "验证签名－签名数据为空字符串(0x9)";			
            errCode = ERR_DATA_LENGTH;
            return errCode;
    	} 

        int lenBuf = lenSrcData * 2;
        byteData = new byte[lenBuf];	    

		// An empty source sends length 0; a non-empty one follows the hex-or-text rule.
		if (isEmpty(strSrcData)) {
			lenBuf = 0;			
			srcLen = 0;
		} else {	
		    if (lenSrcData*2 == strSrcData.length() )
		    	srcLen = HexStringToByteArray(strSrcData, byteData, lenSrcData);
		    else {
		    	byteData = CommonMethod.strToByte(strSrcData);
		    	srcLen = byteData.length - 1;
		    }
		}
	    	
		nType = Crypt_GetStringType(strSignedData);
	    if (nType == 64) {
	    	byteSign = Base64.decode(strSignedData);
	    	lenSign = byteSign.length;
	    } else {
	    	lenSign = HexStringToByteArray(strSignedData, byteSign, MAX_BUFF_LENGTH);
	    }	    	
		// The certificate may be Base64 or hex; with none given, length 0 is sent.
		if (isEmpty(strCert)) {		    			
	    	lenCert = 0;
        }
        else
        {
			nType = Crypt_GetStringType(strCert);
			if (nType == 64) {			
				byteCert = Base64.decode(strCert);
				lenCert = byteCert.length;
			} else {			
				lenCert = HexStringToByteArray(strCert, byteCert, MAX_CERT_LENGTH); 
			}					    			
        }
		
	    errCode = Crypt_VerifySignedData(hProv, byteSign, lenSign, 0, byteData, srcLen, byteCert, lenCert);

		makeErrMsg(errCode);
		errMsg = "验证签名--" + errMsg;
			
	    return errCode;
	}


	/**
	 * With lenSrcData 0 a non-empty source string is always read as text, since only an empty
	 * string has twice zero length and that case is handled earlier.
	 */
	public int verifySign(String strSignedData, String strSrcData, int lenSrcData) {
		return verifySign(strSignedData, strSrcData, lenSrcData, null);
	}

	public int verifySign(String strSignedData, String strSrcData) {
		return verifySign(strSignedData, strSrcData, 0, null);
	} 

	public int verifySign(String strSignedData) {
		return verifySign(strSignedData, null, 0, null);
	} 

	/**
	 * Recovers the digest algorithm from the signed data, hashes the file on the device with it,
	 * then verifies the digest with SIGN_HASHED_DATA; each step runs only if the one before
	 * returned 0.
	 */
	public int verifySignFile(String strSignedData, String strFileName, String strCert) {

        byte[] byteSign = new byte[MAX_BUFF_LENGTH];
        byte[] byteCert = new byte[MAX_CERT_LENGTH];
        
        // Only 64 bytes of this buffer are offered to Crypt_HashFile through lenHash.
        byte[] byteHash = new byte[64+1];
        int lenHash[] = new int[1];

        int hashAlgid[] = new int[1];

		int nType;
		int lenSign;
		int lenCert;

		// Signature and file name are both required; each failure uses a fixed message.
		if (isEmpty(strSignedData)) {				
			errMsg = "验证文件签名－签名数据为空字符串(0x9)";			
            errCode = ERR_DATA_LENGTH;
            return errCode;
   		}

		if (isEmpty(strFileName)) {				
			errMsg = "验证文件签名－被签名文件为空字符串(0x9)";			
            errCode = ERR_DATA_LENGTH;
            return errCode;
   		}
	    
		nType = Crypt_GetStringType(strSignedData);
        if (nType == 64) {
        	byteSign = Base64.decode(strSignedData);
	        lenSign = byteSign.length;
        } else {
	        lenSign = HexStringToByteArray(strSignedData, byteSign, MAX_BUFF_LENGTH);
        }
	    	
		if (isEmpty(strCert)) {		    			
	    	lenCert = 0;
        }
        else
        {
			nType = Crypt_GetStringType(strCert);
			if (nType == 64) {			
				byteCert = Base64.decode(strCert);
				lenCert = byteCert.length;
			} else {			
				lenCert = HexStringToByteArray(strCert, byteCert, MAX_CERT_LENGTH); 
			}					    			
        }

		errCode = Crypt_GetHashAlgId(byteSign, lenSign, hashAlgid);

		if (errCode == 0) {
		    lenHash[0] = 64;
		    errCode = Crypt_HashFile(hProv, strFileName, hashAlgid[0], byteHash, lenHash);
		}
        
        if (errCode == 0) errCode = Crypt_VerifySignedData(hProv, byteSign, lenSign, SIGN_HASHED_DATA, byteHash, lenHash[0], byteCert, lenCert);

        makeErrMsg(errCode);
        errMsg = "验证文件签名--" + errMsg;

        return errCode;

	} 

	/**
	 * Scans the signature bytes for a fixed five-byte sequence and returns 0x220 at the first
	 * match; failing that, scans for a fixed eight-byte sequence and returns 0x210; otherwise
	 * returns 0, as it does for null input.
	 */
	private int getHashAlgId( byte[] byteSign) {
		
		int retVal = 0, i = 0;
		if ( byteSign == null ) return retVal;

		for ( i = 0; i < byteSign.length; i++ )
			if (   byteSign[i] == 0x2b && byteSign[i+1] == 0x0e && byteSign[i+2] == 0x03 && byteSign[i+3] == 0x02 && byteSign[i+4] == 0x1a ) {
				retVal = 0x220;
				break;
			}

		if ( retVal == 0 ) {
			for ( i = 0; i < byteSign.length; i++ ) {
				if (   byteSign[i] == 0x2a && byteSign[i+1] == (byte) 0x86 && byteSign[i+2] == 0x48 && byteSign[i+3] == (byte) 0x86 
						&& byteSign[i+4] == (byte) 0xf7 && byteSign[i+5] == 0x0d && byteSign[i+6] == 0x02 && byteSign[i+7] == 0x05 ) {
					retVal = 0x210;
					break;
				}
			}
		}
					 
		 return retVal;	
	}
    
    /*
     * 说明：数字信封 参数： strRecipientInfo 接收者信息 strData 参与数字信封的原文
     * errCode为错误码; strResult为执行结果
     */
    public int envelopData(
            String strRecipientInfo,
            String strData,
            int lenData,
            String strEncAlgid,
            String strSignAlgid,
            int flags)
    {
        // Eight-byte time buffer, filled only when SIGN_INCLUDE_ATTR is set.
        byte[] byteTime = new byte[8];
        byte[] byteReceiverInfo = new byte[MAX_CERT_LENGTH];
        int signAlgid[] = new int[1];
        int encAlgid[] = new int[1];
        int dwFlags=0;

        if (isEmpty(strData)) {
            errCode = ERR_DATA_LENGTH;
            makeErrMsg(errCode);
            errMsg = "数字信封--" + errMsg;

            return errCode;
        }

        if (lenData == 0) lenData = strData.length();

        // Output capacity is the doubled input length plus one plus 2000 bytes; for lenData 10
        // that is 21 + 2000 = 2021.
        int lenBuf = lenData * 2 + 1;
        byte[] byteData = new byte[lenBuf];
        int lenEnvedData = lenBuf + 2000;
        byte[] byteEnvedData = new byte[lenEnvedData];

        // With SIGN_INCLUDE_ATTR the current time is always used, since this method takes no time
        // argument.
        if ((flags & SIGN_INCLUDE_ATTR)!= 0) {
            String strTime = CommonMethod.getDate("yyyyMMdd HH:mm:ss");
            Time_StrToByte(strTime, byteTime);
        }

        int lenReceiverInfo;
        // When the top byte of flags is 0x50 the recipient info is copied as string bytes;
        // otherwise it is decoded as Base64 or hex.
        if ( (flags & 0xFF000000) == 0x50000000)
        	lenReceiverInfo = StringToByteArray(strRecipientInfo, byteReceiverInfo, MAX_CERT_LENGTH);
        else {
        	int nType = Crypt_GetStringType(strRecipientInfo);
     		if (nType == 64) {
     			byteReceiverInfo = Base64.decode(strRecipientInfo);
     			lenReceiverInfo = byteReceiverInfo.length;
     		} else  lenReceiverInfo = HexStringToByteArray(strRecipientInfo, byteReceiverInfo, MAX_CERT_LENGTH);
        }
        
        // The data is always taken as text; lenData only sizes the output buffer.
        byteData = CommonMethod.strToByte(strData);

        int srcLen = byteData.length - 1;
        
        if (isEmpty(strEncAlgid)) strEncAlgid = "SSF33";
        errCode =  Crypt_AlgNameToAlgId(strEncAlgid, encAlgid);

        if (errCode == 0){ 
        	// Without a signature algorithm, id 0 is sent and SIGN_EXCLUDE_SIGN is added to the
        	// flags.
        	if (isEmpty(strSignAlgid)) {
        		signAlgid[0] = 0; 
        		dwFlags = flags|SIGN_EXCLUDE_SIGN;           		        		
        	} else errCode =  Crypt_AlgNameToAlgId(strSignAlgid, signAlgid);
        }
        
        if (errCode != 0) {
            makeErrMsg(errCode);
            errMsg = "数字信封--" + errMsg;

            return errCode;
        }  

        lenResult[0] = lenEnvedData;
        // Caller flags, format and top-byte bits included, reach the native call unmasked, and
        // SIGN_INCLUDE_DATA is always added.
        dwFlags |= flags|SIGN_INCLUDE_DATA;

        errCode = Crypt_EnvelopData(hProv, byteData, srcLen, encAlgid[0],
                    byteReceiverInfo, lenReceiverInfo, signAlgid[0], byteTime,
                    dwFlags, byteEnvedData, lenResult);  

        if (errCode == 0) {
        	// Output format follows the same SIGN_FORMAT_B64 and 0x10000 tests as the signing
        	// methods.
        	if ((flags & SIGN_FORMAT_B64) != 0 ){
        		if ((flags&0x10000) == 0 )
        			strResult = Base64.encode(byteEnvedData, lenResult[0]);
        		else
        			strResult = Base64.encodeLfCr(byteEnvedData, lenResult[0]);

			} else strResult = ByteToHexString(byteEnvedData, lenResult[0]);
        }        
        
        makeErrMsg(errCode);
        errMsg = "数字信封--" + errMsg;

        return errCode;

    }

	/**
	 * These overloads default to no signature and flags 0; the two-argument one also picks SSF33.
	 */
	public int envelopData(String strRecipientInfo, String strData, 
							  int lenData, String strEncAlgid, String strSignAlgid) {
		return envelopData(strRecipientInfo, strData, lenData, strEncAlgid, strSignAlgid, 0);
	}


	public int envelopData(String strRecipientInfo, String strData, int lenData,
							  String strEncAlgid) {
		return envelopData(strRecipientInfo, strData, lenData, strEncAlgid, null, 0);
	}

	public int envelopData(String strRecipientInfo, String strData) {
		return envelopData(strRecipientInfo, strData, 0, "SSF33", null, 0);
	}
	
    /*
     * 说明：数字信封解密 参数： strEnvelopedData 数字信封数据
     * errCode为错误码; strResult为解出的原文
     */
    public int unenvelopData(String strEnvelopedData, String strSignerCert) {
    	
    	byte[] byteSignerCert = new byte[MAX_CERT_LENGTH];
    	byte[] byteEnvedData ;  
    	// Passed to the native call with length 0.
    	byte[] byteEncData = new byte[10]; 
        int lenSignerCert;

        // Fails with a fixed message and no native error lookup.
        if (isEmpty(strEnvelopedData)) {
            errCode = ERR_DATA_LENGTH;
            errMsg = "解数字信封－数字信封数据为空字符串(0x9)";
            return errCode;
        }
        
        int lenEnvelopedData = strEnvelopedData.length();
    	byteEnvedData = new byte[lenEnvelopedData];

		int nType = Crypt_GetStringType(strEnvelopedData);
		// Base64 input replaces the buffer; hex input yields half the string length in bytes, so
		// "0A1B2C" decodes to 3.
		if (nType == 64) {
    		byteEnvedData = Base64.decode(strEnvelopedData);
    		lenEnvelopedData = byteEnvedData.length;
    	} else {
    		lenEnvelopedData = strEnvelopedData.length() / 2;
    		lenEnvelopedData = HexStringToByteArray(strEnvelopedData, byteEnvedData, lenEnvelopedData);
    	}

		// A signer certificate here is read as hex only.
		if (strSignerCert == null || strSignerCert == "") {  
            lenSignerCert = 0;
        }
        else    
        	lenSignerCert = HexStringToByteArray(strSignerCert, byteSignerCert, MAX_CERT_LENGTH);

    	// Output capacity equals the envelope's byte length.
    	lenResult[0] = lenEnvelopedData;
    	byte[] byteData = new byte[lenEnvelopedData];
		errCode = Crypt_VerifyEnvelopedData(hProv, byteEnvedData, lenEnvelopedData, byteEncData, 0, 
													byteSignerCert, lenSignerCert, byteData, lenResult);
        // Recovered bytes become strResult through the platform default charset.
        if (errCode == 0)
        	strResult = toString2(byteData, 0, lenResult[0]);
        
        makeErrMsg(errCode);
        errMsg = "解数字信封--" + errMsg;

        return errCode;

    }

	public int unenvelopData(String strEnvelopedData) {
		return unenvelopData(strEnvelopedData, null);
	}

	// //////////////////////////////////
    /**
     * 产生ServerHello、以及服务器随机数
     * @param strClientHello   SSL连接ClientHello数据
     * @return 服务器随机数(hex)，ServerHello数据存于strResult
     */
    public String serverHello(String strClientHello)
    {
    	iscJcryptLog.printf(userInfo + "--serverHello()--begin!");
    
    	// One buffer carries both the incoming ClientHello and the outgoing ServerHello.
    	byte[] buffer = new byte[MAX_BUFF_LENGTH];
    	byte[] byteServerRandom = new byte[16];
    	int[] lenServerRandom = new int[1];
    	String serverHello = "";
    	
    	// The ClientHello arrives as hex; its decoded length is passed to the native call
    	// separately from the buffer capacity.
    	int len = HexStringToByteArray(strClientHello, buffer, MAX_BUFF_LENGTH);
    	
    	lenResult[0] = MAX_BUFF_LENGTH;
    	lenServerRandom[0] = 16;
    	
    	// Input and output share buffer, so the ServerHello overwrites the ClientHello bytes.
    	errCode = Crypt_ServerHello(hProv, buffer, len, buffer, lenResult, byteServerRandom, lenServerRandom);
    	
    	// On success the ServerHello goes to strResult as hex and the server random becomes the
    	// return value.
    	if( errCode == 0 ) {
    		strResult = ByteToHexString(buffer, lenResult[0]);
    		serverHello = ByteToHexString(byteServerRandom, lenServerRandom[0]); 
		}

		makeErrMsg(errCode);
        errMsg = "生成ServerHello--" + errMsg;
        
        iscJcryptLog.printf(userInfo + "--serverHello()--end!");

        // An empty string is returned on failure; errCode holds the reason.
        return serverHello;

    }

	// //////////////////////////////////
    /**
     * 验证客户身份
     * @param strClientAuth                  SSL连接客户认证数据
     * @param strServerRandom     服务器随机数
     * @return                    错误码
     */
    public int serverAuth(String strClientAuth, String strServerRandom)
    {
    	iscJcryptLog.printf(userInfo + "--serverAuth()--begin!");
    
    	// One buffer carries both the incoming client data and the outgoing result.
    	byte[] buffer = new byte[MAX_BUFF_LENGTH];
    	byte[] byteSK = new byte[32];
    	int[] lenSK = new int[1];
    	byte[] byteServerRandom = new byte[16];
 
    	int len = HexStringToByteArray(strClientAuth, buffer, MAX_BUFF_LENGTH);
    	// The server random is hex of up to 16 bytes, as serverHello returns it.
    	int lenServerRandom = HexStringToByteArray(strServerRandom, byteServerRandom, 16);
    	    	
    	lenResult[0] = MAX_BUFF_LENGTH;
    	lenSK[0] = 32;	    	
    	errCode = Crypt_ServerAuth(hProv, buffer, len, byteServerRandom, lenServerRandom, buffer, lenResult, byteSK, lenSK);
    	
    	// Only the result buffer is turned into strResult, as hex.
    	if(errCode == 0) strResult = ByteToHexString(buffer, lenResult[0]);

		makeErrMsg(errCode);
        errMsg = "验证客户身份--" + errMsg;
        
        iscJcryptLog.printf(userInfo + "--serverAuth()--end!");

        return errCode;

    }
    
	// //////////////////////////////////
    /**
     * 取证书的序列号 
     * @param strCert DER编码的证书，hex格式
     * @return 证书序列号，失败时为null
     */ 
    public String getSerialnumber(String strCert) {
    	// An empty certificate gives null without a native call; 1 is the item number passed to
    	// getCertInfo.
    	if(isEmpty(strCert)) return null;
    	return getCertInfo(strCert,1);
    }  
    
    /**
     * Converts the hex certificate to bytes and asks the native side for item certInfoNo, reading
     * at most 200 bytes; any nonzero code gives null. Example: a 2400-character string gives
     * certLen 1200 and a 2048-byte buffer.
     */
    public String getCertInfo(String strCert,int certInfoNo) {
    	int certLen = strCert.length()/2;
    	int certInfoLen[] = new int[1];
    	String strCertInfo = null;
    	certInfoLen[0] = 200; 
    	// Math.max lets a certificate longer than MAX_CERT_LENGTH fit in full.
    	byte[] bCert = new byte[Math.max(MAX_CERT_LENGTH, certLen)];
    	byte[] bCertInfo = new byte[200]; 
    	HexStringToByteArray(strCert, bCert, certLen);
    	//1 表示 序列号 
    	int retInt = GetCertInfo(certLen,bCert,certInfoNo,certInfoLen,bCertInfo); 
    	if(retInt == 0)
    		strCertInfo = new String(bCertInfo, 0, certInfoLen[0]);
    	return strCertInfo;
    }

    /**
     * Copies bLen bytes from startPos into a new array so the native hex conversion starts at
     * index 0.
     */
    private String ByteToHexString2(byte[] byteData, int startPos, int bLen) {
        byte[] byteData1 = new byte[bLen];
        System.arraycopy(byteData, startPos, byteData1, 0, bLen);
        return ByteToHexString(byteData1, bLen);
    }

    /**
     * Decodes the range with the platform default charset.
     */
    private String toString2(byte[] byteData, int startPos, int bLen) {
        return new String(byteData, startPos, bLen);
    }

    /**
     * Returns a new array holding bLen bytes copied from startPos.
     */
    private byte[] byteCopyToByte(byte[] byteData, int startPos, int bLen) {
        byte[] byteData1 = new byte[bLen];
        System.arraycopy(byteData, startPos, byteData1, 0, bLen);
        return byteData1;
    }
	
    /**
     * Sets userInfo and prints it; the native library is loaded when the class initialises, but no
     * device call is made.
     */
    public static void main(String[] args) {
        IscJcrypt test = new IscJcrypt();
        test.setUserInfo("testtest");
        System.out.println("dsfdsfkdslkdslkf="+test.userInfo);
		
    }
}
