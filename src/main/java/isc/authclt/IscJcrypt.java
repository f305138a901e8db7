/*
 * Wraps a crypto-device client so callers can open a device, run symmetric encryption, read
 * certificates, hash, sign and verify data or files, build and open digital envelopes, and run a
 * hello/auth exchange. Every device call takes the handle stored by openDevice, so openDevice must
 * run before the other operations, and closeDevice releases the handle. Results are not returned
 * directly. Each operation leaves them in the public fields errCode, errMsg, strResult,
 * lenResult[0], bResult and serialNumber, and one shared RecvData buffer carries every device
 * reply. String inputs are decoded by length: when the string is exactly twice the declared length
 * it is read as hex, otherwise it is read as Base64 or as plain text.
 */
package isc.authclt;

import isc.base64.Base64;
import isc.util.CommonMethod;

/**
 * <p>Title:  IscJcrypt</p>
 * <p>Description: 加密接口</p>
 */

public class IscJcrypt {

 /**
  * Holds the byte length of the last result. Some operations preset it to MAX_BUFF_LENGTH before
  * the device call and replace it with the received length only on success.
  */
 public  int[] lenResult = new int[1];

 /**
  * Text form of the last output, lowercase hex by default or Base64 when the SIGN_FORMAT_B64 bit
  * is set. A failed call does not reset it, so it can still hold an earlier result.
  */
 public  String strResult;
 
 /**
  * Zero means success. Each public operation sets this and returns it, except serverHello, which
  * returns data and leaves the code here.
  */
 public int errCode;
 public String errMsg;
 public String serialNumber ;
 /**
  * Raw bytes of the last envelope output or opened envelope content.
  */
 public byte [] bResult;
 /**
  * 4096 is used as the preset for lenResult[0] and as the size of buffers that are later replaced
  * by decoded data.
  */
 private int MAX_BUFF_LENGTH = 4*1024;
 private int MAX_CERT_LENGTH = 2*1024;
 /**
  * Returned for empty required inputs; the hand-written messages show it as (0x9).
  */
 private int ERR_DATA_LENGTH = 9;
 private int AT_KEYEXCHANGE = 1;
 private int AT_SIGNATURE = 2;
 private int CAPUBKEY = 0; //CA公钥索引
 /**
  * When this bit is set in flags, sign treats its input as a ready digest instead of original
  * data; signFile and verifySignFile pass it to the device for the same purpose.
  */
 private int SIGN_HASHED_DATA = 0x10;
 private int SIGN_INCLUDE_NONE = 0;
 private int SIGN_INCLUDE_DATA = 1;
 private int SIGN_INCLUDE_CERT = 1;
 private int SIGN_EXCLUDE_SIGN = 4;
 private int SIGN_INCLUDE_ATTR = 8;
 /**
  * 0x400000 selects Base64 output. Adding 0x10000, as 0x410000 does, makes the format branches
  * call encodeLfCr instead of encode.
  */
 private int SIGN_FORMAT_B64 = 0x400000;
 private int SIGN_FORMAT_B64CRLF = 0x410000;
 private int CRYPT_PROV_TYPE_APKCS11 = 1540;

   /**
    * Device handle returned by Crypt_OpenDevice and passed to every device call. It is null before
    * any open and after closeDevice.
    */
   private SocketData socketData;
   /**
    * One receive buffer reused by every call, so a caller must copy strResult or bResult before
    * the next operation replaces them.
    */
   private RecvData recvData = null;
   private AuthClient ac = null;

  public String userInfo = "";

  public SocketData getSocketData(){
  return socketData;
  }
   /**
    * Creates the client and receive buffer but opens no device; openDevice must be called before
    * any operation that uses socketData.
    */
   public IscJcrypt(){
        ac = new AuthClient();
        recvData = new RecvData();
  }
  
  /*-----------------------------------------------------------------------------
   * 打开加密设备
   *  方法：打开加密设备（设备名称，密钥标记，设备类型，用户PIN码）
   */
  
  /**
   *  
   * @param mcontapiLabel 加密设备名称
   * @param keyLabel 密钥标记，为空时取"authclt"
   * @param providerType 设备类型，为0时取1540
   * @param pin 用户PIN码，为空时取authclt.ini中配置的口令（strRandom）
   * @return 错误码
   */
  
  public int openDevice(String mcontapiLabel,String keyLabel, int providerType,String pin){
      // Reopening closes the old handle first, so the object holds at most one open device.
      if (socketData != null){
          //关闭上一次打开的设备
          closeDevice();
      }
      if(isEmpty(keyLabel)){
          keyLabel = "authclt";
      }
      if(providerType == 0){
          //默认设备类型
          providerType =  CRYPT_PROV_TYPE_APKCS11;
      }
      SMS4 sms4 = new SMS4();
      // An empty PIN falls back to user_pin from the SocketPool slot data, used as is; a given PIN
      // is first passed through the SMS4 routine and only the result is sent.
      String encPin = isEmpty(pin) ? SocketPool.getInstance().getSlotData().user_pin.toString() : sms4.sms4(pin, 8, 1);
      socketData = ac.Crypt_OpenDevice(mcontapiLabel,keyLabel, providerType,encPin,0);
      // A null handle is mapped to 0x5f. A non-null handle can still carry a nonzero device code,
      // and it is stored in socketData either way.
      if(socketData != null){
        errCode = socketData.getErrCode();
        }   
      else{
          errCode = 0x5f;
        }
       errMsg = this.getErrMsg("打开加密设备",this.errCode);
       return this.errCode;
  }//openDevice

   /**
    *  
    * @param mcontapiLabel 加密设备名称
    * @param keyLabel 密钥标记
    * @param providerType  设备类型
    * @return  错误码
    */
  
  public int openDevice(String mcontapiLabel,String keyLabel, int providerType){
   return openDevice(mcontapiLabel,keyLabel,providerType,null);
  }
   /**
    *  
    * @param mcontapiLabel 加密设备名称
    * @param keyLabel 密钥标记
    * @return 错误码
    */
  public int openDevice(String mcontapiLabel,String keyLabel){
    // Forces the label to contain "authclt": "k1" becomes "authclt,k1", while "authclt2" is left
    // alone because this is a substring test. Unlike the four-argument form, a null keyLabel
    // throws NullPointerException here.
    if(keyLabel.indexOf("authclt") == -1){
        keyLabel = "authclt,"+keyLabel;
    }
    return openDevice(mcontapiLabel,keyLabel, CRYPT_PROV_TYPE_APKCS11, null);
  }
  public int openDevice(String mcontapiLabel)
  {
   return openDevice(mcontapiLabel,"authclt", CRYPT_PROV_TYPE_APKCS11, null);
  }
  public int openDevice()
  {
   return openDevice("","authclt", CRYPT_PROV_TYPE_APKCS11, null);
  }
 
  public void setUserInfo(String uif){
   this.userInfo = uif;
  }
/*--------------------------------------------------------------------------------
方法：关闭加密设备（设备句柄）
输出：成功失败
---------------------------------------------------------------------------------*/
  public int closeDevice(){
  
  // Works with no open device and always reports 0, whatever the close call did.
  if(socketData != null)
   ac.Crypt_CloseDevice(socketData);
   socketData = null;
   errCode = 0;
   errMsg =this.getErrMsg("关闭加密设备",this.errCode);
   return this.errCode;
  }

  //Make ERROR message
  private void makeErrMsg(int errCode){
  errMsg = CryptError.Crypt_GetErrorMsg(errCode);
  
  }
  
  /**
   * Besides returning the text, this overwrites the errMsg field.
   */
  public String getErrMsg(int errCode){
  //only make error message string.
    errMsg = CryptError.Crypt_GetErrorMsg(errCode);
  return errMsg;
  }

  /**
   * Joins the name and message with "--". Callers that already end the name with "--" therefore
   * get four dashes, and an empty name gives the bare message.
   */
  public String getErrMsg(String funcname,int errCode){
  //add "--" between call func frame's name and error message; and make into error message string.
  if(this.isEmpty(funcname)) return getErrMsg(errCode);
  return (funcname+ "--"+getErrMsg(errCode));
  }

  public String getErrMsg(){
  //only get error message string.
  return errMsg;
  }

/**
 * Reads two characters per byte, so "0aff" gives {0x0a, (byte)0xff}. A non-hex character prints a
 * trace and returns null. An odd length throws StringIndexOutOfBoundsException, because only
 * NumberFormatException is caught.
 */
public byte[] hexToByte(String hexStr){
    int chLen = hexStr.length();
    byte ret[] = new byte[chLen/2];
    String tempCh = "";
    try{
        for(int i=0;i<chLen;i+=2){
            tempCh = hexStr.substring(i, i+2);
            ret[i/2] = (byte)Integer.parseInt(tempCh,16);
         }
    }catch(NumberFormatException e){
       e.printStackTrace();
       System.out.println("hexToByte:转换的字符串中含有非16进制的字符！");
       ret = null;
    }
    return ret;
}
 public String byteToHex(byte[] bytes){
  StringBuffer sb = new StringBuffer();
  if(bytes == null) return null;
  for(int i=0;i<bytes.length;i++){
      // Pads values below 0x10 with a leading zero so every byte becomes two characters: 0x0a
      // gives "0a" and 0xff gives "ff".
      if((bytes[i] & 0xf0) == 0)
       sb.append("0" + Integer.toHexString(bytes[i] & 0xff));
      else
       sb.append(Integer.toHexString(bytes[i] & 0xff));
  }
  return sb.toString();
 }


  /**
   * The name defaults to SSF33. Crypt_AlgNameToAlgId yields 58 for a name it rejects, and that 58
   * becomes errCode without any device call. dataSour and key must be non-null because their
   * lengths are read directly.
   */
  public int encrypt(byte[] dataSour, byte[] key,String algName){
   
   int algid = 0;
   if(this.isEmpty(algName)){
    algName = "SSF33";
   }
   
   algid = ac.Crypt_AlgNameToAlgId(algName);
 
   if(algid != 58){
       errCode = ac.Crypt_Encrypt(socketData,dataSour,dataSour.length,algid,key,key.length,recvData);
       if(errCode == 0){
    strResult = byteToHex(recvData.getRecvData());
    lenResult[0] = recvData.getRecvLen();
    }
   }
   else{
     errCode = algid; //算法错误
   }
    // The hex result and length are set only on success; on failure strResult keeps its previous
    // value.
    errMsg = getErrMsg("数据对称加密--",this.errCode);
    return this.errCode;
  }

  /**
   * Same path as encrypt, but calls Crypt_Decrypt. The decrypted bytes come back as hex in
   * strResult.
   */
  public int dencrypt(byte[] dataSour, byte[] key,String algName){
   int algid = 0;
   if(this.isEmpty(algName)){
   algName = "SSF33";
   }
   algid = ac.Crypt_AlgNameToAlgId(algName);
    if(algid != 58){
     errCode = ac.Crypt_Decrypt(socketData,dataSour,dataSour.length,algid,key,key.length,recvData);
     if(errCode == 0){
     strResult = byteToHex(recvData.getRecvData());
     lenResult[0] = recvData.getRecvLen();
     }
    }
   else{
     errCode = algid;
   }
    errMsg = getErrMsg("数据对称解密--",this.errCode);
    return this.errCode;
  }

/*
方法：读出证书（证书类型）
输出：错误码，证书编码存于strResult
*/


  public int readCert(int certId){
      return readCert(certId,0);   
  }

  /**
   * With the Base64 bit set, it encodes only the first getRecvLen bytes; otherwise it hexes the
   * whole returned array. If the device call throws, the trace is printed and the previous errCode
   * is returned unchanged.
   */
  public int readCert(int certId,int flags){
    try{
        errCode = ac.Crypt_ReadCert(socketData,certId,recvData);
        if(errCode==0){
            if((flags&SIGN_FORMAT_B64)!=0)
                strResult =  Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
            else
                strResult =  byteToHex(recvData.getRecvData());
            lenResult[0] = recvData.getRecvLen();
        }
        errMsg = getErrMsg("读出证书",this.errCode);
    }
    catch(Exception ex)
    {
   ex.printStackTrace();
    }
    return this.errCode;

  }

 /*--
方法：数据摘要（数据，数据长度，算法，标记）

输出：摘要信息，错误码
--*/

  public int digestData(String dataSour,int PlainLength,String digestType,int flags){
  byte[] dataTo=null;
  byte[] plainData = null;

  //数据长度为0的返回错误信息
  if(this.isEmpty(dataSour)){
    errCode = ERR_DATA_LENGTH;
    makeErrMsg(errCode);
    errMsg = getErrMsg("数据摘要",errCode) ;
    return errCode;
  }

  //获取数据源
  if(PlainLength == 0){
    PlainLength = dataSour.length();
  }

  // This buffer is replaced in both branches below; only its allocation depends on PlainLength.
  plainData = new byte[PlainLength*2];
  if(PlainLength*2 == dataSour.length()){
    plainData = hexToByte(dataSour);
  }
  else{
    plainData = dataSour .getBytes();
  }
  if(this.isEmpty(digestType)){
   digestType = "SHA1";
  }
  // A null digest is the only failure signal from Crypt_Hash and is reported as 58.
  dataTo = ac.Crypt_Hash(plainData,digestType);

  if(dataTo != null){
   errCode = 0;
   lenResult[0] = dataTo.length;
   if((flags & SIGN_FORMAT_B64)!=0){
    if((flags&0x10000) == 0){
     strResult = Base64.encode(dataTo,lenResult[0]);
    }
    else
     strResult = Base64.encodeLfCr(dataTo,lenResult[0]);
   }
    else
     strResult = byteToHex(dataTo);
  }

  else
   errCode = 58;

  errMsg = getErrMsg("数据摘要",errCode) ;

  return errCode;

  }


  public int digestData(String dataSour,int PlainLength,String digestType){
    return digestData(dataSour,PlainLength,digestType,0);
  }
  /**
   * Shortest form: hashes the string as text with SHA1 and returns hex.
   */
  public int digestData(String dataSour){
    return digestData(dataSour,0,"SHA1",0);
  }


/**
 *  数字签名
 * @param dataSour 原文或摘要（16进制或Base64）
 * @param PlainLength 原文长度
 * @param signAlgName 签名算法，默认"SHA1withRSA"
 * @param flags 含SIGN_HASHED_DATA时dataSour为摘要；0x400000：结果Base64编码，0x10000：Base64带换行
 * @return 返回错误码
 */
  public int sign(String dataSour,int PlainLength,String signAlgName,int flags){

  int inlen=0;
  byte[] plainData = null;
  int  signalg=0;
  if(this.isEmpty(dataSour)){
   errCode = ERR_DATA_LENGTH;
   errMsg = getErrMsg("数字签名--",errCode);
   return errCode;
  }
  if(PlainLength == 0){
   PlainLength = dataSour.length();
  }
  plainData =  new byte[PlainLength*2];

  if((flags & SIGN_HASHED_DATA)!=0){
   if(Base64.isBase64String(dataSour)){
    plainData =  Base64.decode(dataSour);
           inlen = plainData.length;
       }else if(PlainLength*2 == dataSour.length()){ //16进制
           plainData =  hexToByte(dataSour);
           inlen = plainData.length;
       }else{
           errCode = ERR_DATA_LENGTH;
           errMsg = getErrMsg("数字签名--",errCode);
           return errCode;
       }
  }else{       //如果是原数据
       if(PlainLength*2 ==dataSour.length()){ //16进制
          plainData = hexToByte(dataSour);
          inlen = plainData.length;
   }else{                 //strings
          plainData = CommonMethod.strToByte(dataSour);
          // The last byte of the strToByte array is left out of the signed length.
          inlen = plainData.length-1;
      }
  }


  if(this.isEmpty(signAlgName)){
      signAlgName =  "SHA1withRSA";
  }
  signalg = ac.Crypt_AlgNameToAlgId(signAlgName);
  // errCode briefly holds the algorithm id; only 58 stops here, and any other value is overwritten
  // by the sign call.
  errCode = signalg;
  if(errCode == 58){
      errMsg = getErrMsg("数字签名",errCode);
   return errCode;
  }
     // Stays at 4096 if signing fails, because only a successful call replaces it with the
     // received length.
     lenResult[0] = MAX_BUFF_LENGTH;
     if((flags & SIGN_HASHED_DATA)!=0){
      // Both paths pass AT_SIGNATURE (2) as the key type, rather than AT_KEYEXCHANGE (1).
      errCode = ac.Crypt_SignHash(socketData,plainData,inlen,signalg,AT_SIGNATURE,recvData);
     }else{
      errCode = ac.Crypt_Sign(socketData,plainData,inlen,signalg,AT_SIGNATURE,recvData);
  }

  if(errCode == 0){
      if((flags&SIGN_FORMAT_B64)!=0){
          if((flags&0x10000) == 0)
              strResult = Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
          else
              strResult = Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen());
      }else{
          strResult = byteToHex(recvData.getRecvData());
   }
   lenResult[0] = recvData.getRecvLen();
  }//if(errCode..
     errMsg = getErrMsg("数字签名--",errCode);
  return errCode;
 }


/**
 *  
 * @param dataSour 原文
 * @param PlainLength 原文长度
 * @param signAlgName 签名算法
 * @param timestamp 签名时间（yyyyMMdd HH:mm:ss），为空时取当前时间
 * @param flags 0x400000：结果Base64编码，0x10000：Base64带换行
 * @return 返回错误码
 */
  public int signData(String dataSour,int PlainLength,String signAlgName,String timestamp,int flags){

  int inlen;
  byte[] plainData = null;
  byte [] time = new byte[8];
  int  signalg=0;
    if(this.isEmpty(dataSour)){
   errCode = ERR_DATA_LENGTH;
   makeErrMsg(errCode);
   errMsg = getErrMsg("数字签名",errCode);
   return errCode;
  }
  if(PlainLength == 0){
   PlainLength = dataSour.length();
  }
  plainData =  new byte[PlainLength*2];
   if(this.isEmpty(timestamp)){
    time = timeStrToByte(CommonMethod.getDate("yyyyMMdd HH:mm:ss"));
   }else{
     time = timeStrToByte(timestamp);
  }

  //判断原文编码是16进制还是strings
   if((PlainLength*2) == dataSour.length()){
      plainData = hexToByte(dataSour);
      inlen = plainData.length;
   }else{
      plainData = CommonMethod.strToByte(dataSour);
   inlen = plainData.length-1;
    }
    signalg = ac.Crypt_AlgNameToAlgId(signAlgName);
            errCode = signalg;
            if(errCode == 58){
                errMsg = getErrMsg("数字签名",errCode);
                return errCode;
            }
          // SIGN_INCLUDE_NONE is 0, so the caller's flags, including the output-format bits, reach
          // the device unchanged.
          errCode = ac.Crypt_SignData(socketData, plainData, inlen, signalg, time, flags|SIGN_INCLUDE_NONE, recvData);
          if(errCode == 0){
              if((flags&SIGN_FORMAT_B64)!=0){
                  if((flags&0x10000) == 0)
                      strResult = Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
                  else
                      strResult = Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen());
              }else{
                  strResult = byteToHex(recvData.getRecvData());
              }
          }//if(errCode..
            errMsg = getErrMsg("数字签名",errCode);
             return errCode;
 }

 public int signData(String dataSour,int PlainLength,String signAlgName){
  return signData(dataSour,PlainLength,signAlgName,null,0);
  }

 /**
  * Only null and "" count as empty; a string of spaces does not.
  */
 private boolean isEmpty(String str) {
  if (str == null || str.equals("")) {
   return true;
  }
  return false;
 }


/**
 *  文件签名
 * @param signFilePath 被签名文件路径
 * @param signAlgName 签名算法，默认"SHA1withRSA"
 * @param timestamp 签名时间（yyyyMMdd HH:mm:ss），为空时取当前时间
 * @param flags 0x400000：结果Base64编码，0x10000：Base64带换行
 * @return 返回错误码
 */
  public int signFile(String signFilePath,String signAlgName,String timestamp,int flags){

  int    inlen;
  byte[] plainData = null;
  int type=0;
    byte [] time = new byte[8];

  int  signalg=0;

  if(this.isEmpty(signFilePath)){
   errCode = ERR_DATA_LENGTH;
   errMsg = "文件签名－被签名文件名为空字符串(0x9)";
   return errCode;
  }

  if(this.isEmpty(timestamp)){
     time =  timeStrToByte(CommonMethod.getDate("yyyyMMdd HH:mm:ss"));
     }else{
     time = timeStrToByte(timestamp);
     }

  if(this.isEmpty(signAlgName)){
      signAlgName = "SHA1withRSA";

  }
  signalg = ac.Crypt_AlgNameToAlgId(signAlgName);
  if(signalg != 58){
      type = ac.Crypt_SignAlgIdToHashAlgId(signalg);
  }
  // An unknown algorithm skips the file hash and reports 58.
  errCode = (signalg == 58) ? 58 : ac.Crypt_HashFile(signFilePath,type,recvData);
  inlen = recvData.getRecvLen();
  plainData  = recvData.getRecvData();
  if(errCode == 0){
      // The digest read from recvData is passed as the source while recvData is also the
      // destination of the signature.
      errCode = ac.Crypt_SignData(socketData, plainData,inlen, signalg,time, flags|SIGN_HASHED_DATA, recvData);
  }
  if(errCode == 0){
      if((flags&SIGN_FORMAT_B64)!=0){
          if((flags&0x10000) == 0)
              strResult = Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
          else
              strResult = Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen());
      }else{
          strResult = byteToHex(recvData.getRecvData());
   }
  }//if(errCode..
     errMsg = getErrMsg("文件签名",errCode);
  return errCode;

  }

  public int signFile(String signFilePath,String signAlgName){
  return signFile(signFilePath,signAlgName,null,0);
 }

/*
方法：验证签名（签名结果，原文，原文长度，证书编码，标记，签名算法）
输出：验证结果（0－成功，非0-失败）
*/
    public int verify(String sign,String srcData,int srcDataLen,String cert,int flags,String signAlgName)
    {
        byte[]  pCert  =new byte[MAX_CERT_LENGTH];
   byte[]  signData  =null;
   byte[]  sourcedata=null;
   int     dlen,
           sLen,
     srcLen;
            
        if(this.isEmpty(cert) || this.isEmpty(sign) || this.isEmpty(srcData)){
            this.errCode = ERR_DATA_LENGTH;
            errMsg = getErrMsg("验证签名--",this.errCode);
            return errCode;
        }

        if(Base64.isBase64String(sign)){
            signData = Base64.decode(sign);
            sLen = signData.length;
        }else{
            signData = hexToByte(sign);
            sLen = signData.length;
        }

        // Hex source is recognised only when srcDataLen is exactly half the string length;
        // otherwise the text bytes are used, minus strToByte's final byte.
        sourcedata=new byte[srcDataLen*2];

        if((srcDataLen*2) == srcData.length()){
            sourcedata = hexToByte(srcData);
            srcLen = sourcedata.length;
        }else{
            sourcedata = CommonMethod.strToByte(srcData);
            srcLen = sourcedata.length-1;
        }

        if(flags == 0) flags = 0x20000000;
        //类型80~82：证书参数为字符串，80按82处理
        if(((flags/0x1000000) == 80) ||
                ((flags/0x1000000) == 81) ||
                ((flags/0x1000000) == 82)
                ){
            int ty = flags/0x1000000;
            if(ty == 80) ty = 82;

            pCert = CommonMethod.strToByte(cert);
            dlen = pCert.length-1;
            flags = ty;

        }else{
            if(Base64.isBase64String(cert)){
                pCert = Base64.decode(cert);
                dlen = pCert.length;
            }else{
                pCert = hexToByte(cert);
                dlen = pCert.length;
            }
            flags = flags/0x1000000;
        }


        if(this.isEmpty(signAlgName)){
            signAlgName = "SHA1withRSA";
        }

        int signalg = ac.Crypt_AlgNameToAlgId(signAlgName);
        errCode = signalg;

        if(errCode == 58){
            errMsg = getErrMsg("验证签名--",errCode);
            return errCode;
        }

        errCode = ac.Crypt_VerifySign(socketData,sourcedata,srcLen,signalg,flags,signData,sLen,pCert,dlen);
        
        errMsg = getErrMsg("验证签名--",errCode);
  return errCode;
    }


    /**
     * Uses the default certificate type (flags 0) and SHA1withRSA.
     */
    public int verify(String sign,String srcData,int srcDataLen,String cert){
          return verify(sign,srcData,srcDataLen,cert,0,"SHA1withRSA");
    }

/**
 *  验证签名
 * @param signedData 签名结果,可以base64字符串，或16进制字符串
 * @param data 原文，可为空
 * @param inlen 原文长度
 * @param strCert 证书编码（16进制），可为空
 * @return 错误码
 */
  public int verifySign(String signedData,String data,int inlen,String strCert ){
      return verifySign(signedData,data,inlen,strCert,0);
  }

  /**
   * type is passed to the device as its flags argument. Both the source data and the certificate
   * are optional; when either is missing, its length is sent as 0.
   */
  public int verifySign(String signedData,String data,int inlen,String strCert,int type ){

  byte[] srcData = new byte[inlen*2];
  byte[] cert = new byte[MAX_CERT_LENGTH];
  int signLen=0;
  int certLenEncode=0;
  byte[] encodeData = new byte[MAX_BUFF_LENGTH];

  if(this.isEmpty(signedData)){
   this.errMsg = "验证签名－签名数据为空字符串(0x9)";
   this.errCode = ERR_DATA_LENGTH;
   return this.errCode;
  }

  if(Base64.isBase64String(signedData)){

      encodeData = Base64.decode(signedData);
      signLen = encodeData.length;

  }else{        //hex
      encodeData = hexToByte(signedData);
      signLen = encodeData.length;
  }

  //source data could be null
  if(!this.isEmpty(data) && (inlen)!=0){
   if((inlen*2) == data.length()){
    srcData = hexToByte(data);
    inlen = srcData.length;
   }else{
    srcData = CommonMethod.strToByte(data);
    inlen = srcData.length-1;
   }
  }else{
   inlen = 0;
  }


  // Unlike verify, the certificate here is read only as hex, never as Base64.
  if(this.isEmpty(strCert))
      certLenEncode = 0;
  else{
      cert = hexToByte(strCert);
      certLenEncode = cert.length;
  }
  errCode = this.ac.Crypt_VerifySignedData(socketData,encodeData, signLen, type, srcData, inlen, cert, certLenEncode);

  this.errMsg = getErrMsg("验证签名",this.errCode);
  return this.errCode;
 }


//验证文件签名
 public int verifySignFile(String signedData,String inFileFullPath,String strCert ){
   byte[] hashData = new byte[MAX_BUFF_LENGTH];
   int inlen=0;
   byte[] cert = new byte[MAX_CERT_LENGTH];
   int certLenEncode=0;
   int signLen=0;
   byte[ ] encodeData;

   if(this.isEmpty(signedData)){
   this.errMsg = "验证文件签名－签名数据为空字符串(0x9)";
   this.errCode = ERR_DATA_LENGTH;
   return this.errCode;
  }
  if(this.isEmpty(inFileFullPath)){
   this.errMsg = "验证文件签名－被签名文件为空字符串(0x9)";
   this.errCode = ERR_DATA_LENGTH;
   return this.errCode;
  }

  //判断签名编码是Base64还是16进制
  if(Base64.isBase64String(signedData)){
   encodeData = Base64.decode(signedData);
   signLen = encodeData.length;
  }else{
   encodeData = hexToByte(signedData);
   signLen = encodeData.length;
  }


  if(this.isEmpty(strCert))
   certLenEncode = 0;
  else{
   cert = hexToByte(strCert);
   certLenEncode = cert.length;
  }

  int HashAlgId = getHashAlgId(encodeData);
  errCode = this.ac.Crypt_HashFile(inFileFullPath, HashAlgId, this.recvData);
  
  if(errCode == 0){
   inlen = recvData.getRecvLen();
   hashData = recvData.getRecvData();
   errCode = this.ac.Crypt_VerifySignedData(socketData,encodeData, signLen, SIGN_HASHED_DATA, hashData, inlen, cert, certLenEncode);
  }

  this.errMsg = getErrMsg("验证文件签名",this.errCode);
  return this.errCode;
 }

  //根据签名数据中的算法OID取摘要算法
  private int getHashAlgId(byte[] bit){
    int ret=0;

    if(bit==null) return ret;
        //SHA1: 2B 0E 03 02 1A
        for(int i=0;i<bit.length-4;i++){
          if(bit[i]==0x2b && bit[i+1]==0x0e && bit[i+2]==0x03 && bit[i+3]==0x02 && bit[i+4] ==0x1a){
           ret = CryptProHead.CRYPT_ALGID_SHA1;
           break;
          }
            }
        //MD5: 2A 86 48 86 F7 0D 02 05
        if(ret==0){
           for(int i=0;i<bit.length-7;i++){
             if(bit[i]==0x2a && bit[i+1]==(byte)0x86 && bit[i+2]==0x48 && bit[i+3]==(byte)0x86 && bit[i+4] ==(byte)0xf7 && bit[i+5]==0x0d && bit[i+6]==0x02 && bit[i+7]==0x05){
               ret = CryptProHead.CRYPT_ALGID_MD5;
                break;
               }
           }
        }
        return ret;
 }

/*
数字信封
方法：数字信封（接收者证书，数据，数据长度，加密算法，签名算法，标记）
输出：数字信封，错误码
*/
    public int envelopData(String recipientCert,String userData,int userDataLen,String encryptAlgName,String digestAlgName,int flags){
        int encAlgId = 0;
        int signAlgId = 0;
        byte [] tBuf = new byte[8];
        if(this.isEmpty(userData)){
            errCode = ERR_DATA_LENGTH;
            errMsg = getErrMsg("数字信封",errCode);
            return errCode;
        }
        if(userDataLen == 0) userDataLen = userData.length();

        int curFlag = flags;
        byte [] recipientCert_b = new byte[userDataLen*2+1];
        if((curFlag & SIGN_INCLUDE_ATTR) != 0){
            tBuf = timeStrToByte(CommonMethod.getDate("yyyyMMdd HH:mm:ss"));
        }
        //高字节为0x50时数据按字符串处理
        if((curFlag & ~0xffffff)==0x50000000){
            recipientCert_b = CommonMethod.strToByte(recipientCert);
        }else if(Base64.isBase64String(recipientCert)){
            recipientCert_b = Base64.decode(recipientCert);
        }else {//hex
            recipientCert_b = hexToByte(recipientCert);
        }
        int recipientCertLen_b = recipientCert_b.length;

       byte [] userData_b = new byte[1];
       int userDataLen_b = 0;
       if(userDataLen*2 == userData.length()){

           userData_b = hexToByte(userData);
           userDataLen_b = userData_b.length;
       }else{
              //strings
              userData_b = CommonMethod.strToByte(userData);
              userDataLen_b = userData_b.length-1;
       }
       if(this.isEmpty(encryptAlgName)){
           encryptAlgName = "SSF33";
       }
       encAlgId = ac.Crypt_AlgNameToAlgId(encryptAlgName);
       errCode = (encAlgId == 58) ? 58 : 0;
       if(errCode == 0){
           if(this.isEmpty(digestAlgName)){      //不签名
               signAlgId = 0;
               curFlag |= SIGN_EXCLUDE_SIGN;
           }else
               signAlgId = ac.Crypt_AlgNameToAlgId(digestAlgName);
       }

       if(errCode != 0){
           errMsg = getErrMsg("数字信封",errCode);
           return errCode;
       }
       lenResult[0] = MAX_BUFF_LENGTH;

       // Always includes the data and clears bits 16 to 23, so the output-format bits never reach
       // the device; formatting below uses the original flags. For example, flags 0x400008 with no
       // digest becomes 0x40000C, then 0x40000D, then 0x0D.
       curFlag |= SIGN_INCLUDE_DATA;
       curFlag &= ~0xff0000;
       errCode =  ac.Crypt_EnvelopData(socketData, userData_b, userDataLen_b, encAlgId, recipientCert_b, recipientCertLen_b,
                                     signAlgId, tBuf, curFlag, recvData);

       if(errCode == 0){
          if((flags & SIGN_FORMAT_B64) != 0){
              if((flags & 0x10000)==0)
                  strResult = Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
              else
                  strResult = Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen());
          }
          else
              strResult = byteToHex(recvData.getRecvData());
       }
       // These are set even on failure, from whatever recvData currently holds.
       lenResult[0] = recvData.getRecvLen();
       bResult = recvData.getRecvData();
       
       errMsg = getErrMsg("数字信封",errCode);
       return errCode;
   }


  public int envelopData(String recipientCert,String userData,int userDataLen,String encryptAlgName,String digestAlgName){
      return envelopData(recipientCert, userData, userDataLen, encryptAlgName, digestAlgName,0);
  }


  public int envelopData(String recipientCert,String userData,int userDataLen,String encryptAlgName){
      return envelopData(recipientCert, userData, userDataLen, encryptAlgName, null,0);
  }

  public int envelopData(String recipientCert,String userData){
      return envelopData(recipientCert,userData, 0, "SSF33", null,0);
  }




  /**
   * Same as envelopData, except that curFlag goes to the device without adding SIGN_INCLUDE_DATA
   * and without clearing bits 16 to 23.
   */
  public int envelopDataforD9(String recipientCert,String userData,int userDataLen,String encryptAlgName,String digestAlgName,int flags){
        int encAlgId = 0;
        int signAlgId = 0;
        byte [] tBuf = new byte[8];
        if(this.isEmpty(userData)){
            errCode = ERR_DATA_LENGTH;
            errMsg = getErrMsg("数字信封",errCode);
            return errCode;
        }
        if(userDataLen == 0) userDataLen = userData.length();
        int curFlag = flags;
        byte [] recipientCert_b = new byte[userDataLen*2+1];
        if((curFlag & SIGN_INCLUDE_ATTR) != 0){
            tBuf = timeStrToByte(CommonMethod.getDate("yyyyMMdd HH:mm:ss"));
        }
        //高字节为0x50时数据按字符串处理
        if((curFlag & ~0xffffff)==0x50000000){
            recipientCert_b = CommonMethod.strToByte(recipientCert);
        }else if(Base64.isBase64String(recipientCert)){
            recipientCert_b = Base64.decode(recipientCert);
        }else {//hex
            recipientCert_b = hexToByte(recipientCert);
        }
        int recipientCertLen_b = recipientCert_b.length;

       byte [] userData_b = new byte[1];
       int userDataLen_b = 0;
       if(userDataLen*2 == userData.length()){

           userData_b = hexToByte(userData);
           userDataLen_b = userData_b.length;
       }else{
              //strings
              userData_b = CommonMethod.strToByte(userData);
              userDataLen_b = userData_b.length-1;
       }
       if(this.isEmpty(encryptAlgName)){
           encryptAlgName = "SSF33";
       }
       encAlgId = ac.Crypt_AlgNameToAlgId(encryptAlgName);
       errCode = (encAlgId == 58) ? 58 : 0;
       if(errCode == 0){
           if(this.isEmpty(digestAlgName)){      //不签名
               signAlgId = 0;
               curFlag |= SIGN_EXCLUDE_SIGN;
           }else
               signAlgId = ac.Crypt_AlgNameToAlgId(digestAlgName);
       }

       if(errCode != 0){
           errMsg = getErrMsg("数字信封",errCode);
           return errCode;
       }
       lenResult[0] = MAX_BUFF_LENGTH;

       errCode =  ac.Crypt_EnvelopData(socketData, userData_b, userDataLen_b, encAlgId, recipientCert_b, recipientCertLen_b,
                                     signAlgId, tBuf, curFlag, recvData);

       if(errCode == 0){
          if((flags & SIGN_FORMAT_B64) != 0){
              if((flags & 0x10000)==0)
                  strResult = Base64.encode(recvData.getRecvData(),recvData.getRecvLen());
              else
                  strResult = Base64.encodeLfCr(recvData.getRecvData(),recvData.getRecvLen());
          }
          else
              strResult = byteToHex(recvData.getRecvData());
       }
       lenResult[0] = recvData.getRecvLen();

       bResult = recvData.getRecvData();
       errMsg = getErrMsg("数字信封",errCode);
       return errCode;
  }


  /**
   * Passes an empty recipient certificate and GBSMS4_CBC, and subtracts 0x26F00000 from flags. For
   * example, flags 3 becomes 0xD9100003 as an int: its top byte is not 0x50, and neither the
   * Base64 bit nor SIGN_INCLUDE_ATTR is set, so the output is hex with a zero time.
   */
  public int EnvelopD9ing(String userData,int userDataLen,String digestAlgName,int flags){
      String recipientCert = "";
    return  envelopDataforD9(recipientCert, userData, userDataLen, "GBSMS4_CBC", digestAlgName, flags-0x26F00000);
  }


  public int EnvelopD9ing(String userData,int userDataLen,int flags){
      return EnvelopD9ing(userData,userDataLen,"GBECSM3", flags);
  }

  public int EnvelopD9ing(String userData,int flags){
      return EnvelopD9ing(userData,0,"GBECSM3", flags);
  }

  public int EnvelopD9ing(String userData,String digestAlgName,int flags){
      return EnvelopD9ing(userData,0,digestAlgName, flags);
  }


  /**
   * Only flags 0 and 1 are accepted; any other value gives 88. The key label passed to
   * unenvelopData is the string "D9" repeated 217 times, 434 characters in all.
   */
  public int UnenvelopD9ing(String env,int flags,byte[] outRScode ){
      if(flags!=0 && flags!= 1){
          errCode= 88;
          errMsg = "解D9二维码－无效的命令参数(0x58)";
          return errCode;
      }
      String pin = "";
      for(int i=1;i<=217;i++){
          pin +="D9";
      }
      errCode = unenvelopData(env,pin);
      if(errCode == 0){
          // Bytes 8 and 9 form a big-endian length of the block at offset 10; fewer than 10 bytes
          // gives -1 and is rejected.
          int blen = bResult.length >= 10 ? (bResult[8]&0xff)*256+(bResult[9]&0xff) : -1;
          if(blen < 0 || 10+blen >= bResult.length)
          {
              errCode = 10;
              errMsg = "解D9二维码－数据格式错误(0xA)";
              return errCode;
          }
          // This is a signed byte, so values of 0x80 and above become negative and fail the check
          // below.
          int msglen = bResult[10+blen];
          byte[] sData = bResult;
         // Requires room for the block, the length byte, the message and 106 more bytes. For
         // example, blen 16 with msglen 5 needs at least 138 bytes.
         if(msglen < 0 || lenResult[0] < (10+blen+msglen+1+106))
         {
             errCode = 10;
             errMsg = "解D9二维码－数据格式错误(0xA)";
             return errCode;
         }
         // With flags 1 the whole opened envelope stays in strResult and bResult. With flags 0
         // they are replaced by the blen-byte block starting at offset 10, and lenResult[0]
         // becomes blen.
         if(flags == 1)     //1为只输出信封数据，0返回签名结果
             return errCode;
         lenResult[0] = blen;
         strResult =  toString2(bResult,10,lenResult[0]);
         bResult   =  byteCopyToByte(bResult,10,lenResult[0]);
        byte byteEOF[] = new byte[]{0x00,0x00};
        String userData = toString2(new byte[]{(byte)msglen},0,1)+toString2(sData,10+blen+1,msglen)+
                          toString2(sData,10+blen+1+msglen+34,6)+
                          toString2(byteEOF,0,2);
      }
      return this.errCode;
  }



  /**
   * The key label is optional. When given, it is decoded as Base64 or hex and sent with its
   * length; otherwise a zero-filled buffer is sent with length 0. The ten-byte userData array is
   * always sent with length 0.
   */
  public int unenvelopData(String envelopedData,String keyLabel){
      //decrypt string/base64
      byte[] envData =  new byte[MAX_BUFF_LENGTH];
      byte[] userKeyLabel = new byte[MAX_CERT_LENGTH];
      byte[] userData = new byte[10];

      if(this.isEmpty(envelopedData)){
          this.errCode = ERR_DATA_LENGTH;
          this.errMsg = "解数字信封－数字信封数据为空字符串(0x9)";
          return this.errCode;
      }

      int envDataLen = 0;
      if(Base64.isBase64String(envelopedData)){
          envData = Base64.decode(envelopedData);
          envDataLen = envData.length;
      }else{
          envData = hexToByte(envelopedData);
          envDataLen = envData.length;
      }

      //key could be null
      int certLen = 0;
      if(!(keyLabel == null ||keyLabel == "")){

       if(Base64.isBase64String(keyLabel)){
            userKeyLabel = Base64.decode(keyLabel);
            certLen = userKeyLabel.length;
       }else{
           userKeyLabel = hexToByte(keyLabel);
           certLen = userKeyLabel.length;
       }
      }

      // Stays at 4096 on failure; on success it becomes the received length.
      lenResult[0] = MAX_BUFF_LENGTH;

     errCode = ac.Crypt_VerifyEnvelopedData(socketData, envData, envDataLen, userData, 0, userKeyLabel, certLen, recvData);

     if(errCode == 0){
        lenResult[0] = recvData.getRecvLen();
        // toString2 decodes with the platform default charset, so strResult is only meaningful for
        // text content; bResult keeps the exact bytes.
        strResult =  toString2(recvData.getRecvData(),0,lenResult[0]);
        bResult   =  byteCopyToByte(recvData.getRecvData(),0,lenResult[0]);
     }

     this.errMsg = getErrMsg("解数字信封",errCode);

  return errCode;
 }



  //convenient function for invocation
 public int unenvelopData(String envelopedData){
  return unenvelopData(envelopedData,null);
 }


/**
 * Accepts only mode 0 or 1; anything else gives 0xB with no device call.
 */
public int clientHello(int mode){
    if(mode <0 || mode >1){
        this.errCode = 0xB;
        errMsg = getErrMsg("生成ClientHello",errCode);
        return errCode;
    }
 errCode = ac.Crypt_ClientHello(socketData,mode,recvData);
 if(errCode == 0){
        strResult = byteToHex(recvData.getRecvData());
 }
    errMsg = getErrMsg("生成ClientHello",errCode);
    return errCode;
}



/**
 * Returns the hex of the second receive buffer (getRecvData1) and puts the first buffer in
 * strResult. Input must be non-empty hex of even length; otherwise code 7 is set and "" is
 * returned. A null argument throws NullPointerException.
 */
public String serverHello(String clientHi){
    byte[] clientHi_b;
    String userData = "";
    int clientHiLen = 0;

    if((clientHiLen = clientHi.length()) == 0 ||clientHiLen%2 != 0){
        errCode = 0x7;
        errMsg = getErrMsg("生成ServerHello",errCode);
        return userData;
    }

    clientHi_b = hexToByte(clientHi);

    errCode = ac.Crypt_ServerHello(socketData,clientHi_b,clientHi_b.length,recvData);
   if(errCode == 0){
       strResult = byteToHex(recvData.getRecvData());
       userData = byteToHex(recvData.getRecvData1());
  }
   errMsg = getErrMsg("生成ServerHello",errCode);
   return userData;
 }


  /**
   * Input must be non-empty, even-length hex, or code 7 is returned with no device call.
   */
  public int clientAuth(String confirm){
      byte[] cnfrm;
      int cnfrmLen = 0;
      if((cnfrmLen= confirm.length()) == 0 || (cnfrmLen)%2 != 0){
        errCode = 0x7;
        errMsg = getErrMsg("生成ClientAuth",errCode);
        return errCode;
      }
      cnfrm = hexToByte(confirm);

      errCode = ac.Crypt_ClientAuth(socketData, cnfrm, cnfrm.length, recvData);
      if(errCode == 0){
          strResult = byteToHex(recvData.getRecvData());
      }
      errMsg = getErrMsg("生成客户端认证数据",errCode);
  return errCode;
  }



/**
 * Both the user data and the certificate must be non-empty, even-length hex. On success, the byte
 * at offset 14 of the reply gives the length of the serial number that starts at offset 15. For
 * example, 3 takes bytes 15 to 17 into serialNumber as hex.
 */
public int serverAuth(String userData,String cert){
 int userDataLen = userData.length();
 int certLen = cert.length();
 if(userDataLen == 0 || (userDataLen % 2) != 0 || certLen == 0 || (certLen % 2) != 0  ){
    errCode = 0x7;
    errMsg = getErrMsg("生成ServerHello",errCode);
    return errCode;
 }
 byte[] userData_b = hexToByte(userData);
 userDataLen = userData_b.length;
 if(cert != null && cert != ""){
   byte[] cert_b = hexToByte(cert);
   int certLen_b = cert_b.length;

   errCode = ac.Crypt_ServerAuth(socketData, userData_b, userDataLen, cert_b, certLen_b, recvData);
   if(errCode == 0){
     strResult = byteToHex(recvData.getRecvData());
     //第15字节为证书序列号长度，其后为序列号
     byte[] resp = recvData.getRecvData();
     byte serialLength = (resp != null && resp.length > 14) ? resp[14] : -1;
     // A negative length byte, or a reply too short to hold it, turns success into code 10.
     if(serialLength >= 0 && 15 + serialLength <= resp.length){
       byte[] serialNum  = new byte[serialLength];
       System.arraycopy(resp, 15, serialNum, 0, serialLength);
       serialNumber = byteToHex(serialNum);
     }else{
       errCode = 10;
     }
   }
   errMsg = getErrMsg("验证客户身份",errCode);
   return errCode;
 }
 return -1;
  }


    /**
     * Reads certificate field type 1 through getCertInfo and needs no open device.
     */
    public String getSerialnumber(String cert){
        if(isEmpty(cert))
            return null;
        return getCertInfo(cert, 1);
    }


    /**
     * The certificate must be hex; null or empty returns null without parsing.
     */
    public String getCertInfo(String encodedCert,int infoType){
        String result = null;
        X509Cert x509cert = new X509Cert();
        if(encodedCert != null && encodedCert.length() != 0){
            byte[] b_encodedCert = hexToByte(encodedCert);
            result = x509cert.getCertInfo(b_encodedCert, infoType);
        }
        return result;
    }

//转换byte数组为hex

    private String byteToHex(byte[] bit, int from, int len){
    //得到子数组
    byte[] SourseStr = new byte[len];
    // Copies len bytes starting at from, then hexes the copy.
    System.arraycopy(bit,from,SourseStr,0,len);
    return byteToHex(SourseStr);
    }

    private  String toString2(byte [] sourbyte ,int from, int charLen){
    return (new String(sourbyte,from,charLen));
   }

   private byte [] byteCopyToByte(byte[] tt,int from,int length){
    byte [] t = new byte[length];
    System.arraycopy(tt,from,t,0,length);
    return t;
 }



    //day time format: YYYYMMDD HH:MM:SS
 public byte[] timeStrToByte(String dayTime){
  byte[] time = new byte[7];
  String ss;
  int di=0;

  ss = dayTime.substring(0,4);
  di = Integer.parseInt(ss,10);
  time[0] =(byte)((di>>8) & (0x00ff));//high byte
  time[1] =(byte)(di & 0x00ff);       //low byte

  ss = dayTime.substring(4,6);
  di = Integer.parseInt(ss,10);
  time[2] =(byte)(di& 0x00ff);

  ss = dayTime.substring(6,8);
  di = Integer.parseInt(ss,10);
  time[3] =(byte)(di& 0x00ff);

  ss = dayTime.substring(9,11);
  di = Integer.parseInt(ss,10);
  time[4] =(byte)(di & 0x00ff);

  ss = dayTime.substring(12,14);
  di = Integer.parseInt(ss,10);
  time[5] =(byte)(di & 0x00ff);

  ss = dayTime.substring(15,17);
  di = Integer.parseInt(ss,10);
  time[6] =(byte)(di & 0x00ff);

  return time;
 }


 /**
  * Reverses timeStrToByte, padding each field below 10 with a zero and separating the parts with a
  * space and colons.
  */
 public String timeByteToStr(byte[] time){
  String dayTime="";

  dayTime= Integer.toString((time[0]<<8)+(time[1]&0x00ff));

  if(time[2]<10)
   dayTime+="0";
  dayTime += Integer.toString(time[2]);
  if(time[3]<10)
   dayTime+="0";
  dayTime += Integer.toString(time[3]);

  dayTime += " ";

  if(time[4]<10)
   dayTime+="0";
  dayTime += Integer.toString(time[4]);
  dayTime += ":";
  if(time[5]<10)
   dayTime+="0";
  dayTime += Integer.toString(time[5]);
  dayTime += ":";

  if(time[6]<10)
   dayTime+="0";
  dayTime += Integer.toString(time[6]);

  return dayTime;
 }


 /**
  * Demonstrates the call order: open a device, read certificate 2, wrap ten '1' characters with
  * EnvelopD9ing flags 3, unwrap the result with flags 0, then close. The program exits if the open
  * fails.
  */
 public static void main(String[] args) {
 IscJcrypt ic = new IscJcrypt();

 String plainMess;
 String cert="";

  for (int i=0; i<1; i++){
   System.out.println("i=====================" + i);
   String t = "authclt";
   String pu = "ECC2";
   int providerType = 1540;

   ic.openDevice(pu,t,providerType,null);
            System.out.println(ic.errMsg);
   System.out.println(ic.strResult);
   if(ic.errCode != 0)
     System.exit(0);

      ic.readCert(2);
            cert = ic.strResult;
            System.out.println(ic.errMsg);
            System.out.println("证书:" + cert);


            String len = "";
            for(int j=0;j<10;j++){
            len = len + "1";
            }
            plainMess=len;

            System.out.println("数据="+ plainMess);
            int tflag = 3;
   ic.EnvelopD9ing(plainMess,tflag);
            System.out.println("d9结果="+ ic.strResult);
   byte[] buf= new byte[64];
   ic.UnenvelopD9ing(ic.strResult,0,buf);
   System.out.println(ic.errMsg);

    ic.closeDevice();
 }
 }


}
