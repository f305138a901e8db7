/*
 * Collects integer constants shared by the client: command codes in two ranges (0x01 to 0x0d and
 * 0x20 to 0x4f), a 16-bit pack mark, algorithm identifiers for signatures, digests and block
 * ciphers, and sign-inclusion flags. Nothing here holds state or needs a call order; other code
 * reads the values by name, either qualified or by implementing the interface. Several numbers
 * recur across families, so a value only has meaning together with the field or command that
 * carries it.
 */
package isc.authclt;

public interface CryptProHead {

      /**
       * Interface fields are implicitly public, static and final, so these four, written without
       * public, are as visible as the rest; they take the consecutive values 4 to 7.
       */
      static final int CKA_TYPE_INT4= 0x04;
      static final int CKA_TYPE_IN_PTR= 0x05;
      static final int CKA_TYPE_OUT_BUF= 0x06;
      static final int CKA_TYPE_OUT_PTR= 0x07;

      //-----------------取授权数据包命令字
      public static final int
              CMD_CLIENTHELLO		=	0x0001; 	//客户端发起连接
      public static final int
              CMD_CLIENTAUTH		=	0x0002;	//客户端认证
      public static final int
              CMD_GETSRVPARAM		=	0x0003;	//获取服务器时间参数
      public static final int
              CMD_GETSRVINFO		=	0x0004;	//获取服务器信息
      public static final int
              CMD_GETOPTMSG		=	0x0005;	//获取视讯诊断和自动登录参数
      public static final int
              CMD_SIGNDATA		= 	0x0006;	//服务器对客户端提交的数据签名
      public static final int
              CMD_VERIFYSIGN		= 7;
      public static final int
              CMD_TESTNET			= 8;		//测试网络
      public static final int
              CMD_AUTHMGR			= 0x0009;	//无Usbkey授权的管理命令

      /**
       * 0x000a is decimal 10, so the next code, written as 11, follows it directly.
       */
      public static final int
              CMD_GETSRVSTATUS	= 0x000a;


      public static final int
              CMD_SETSCAPARAM		= 11;
      public static final int
              CMD_TESTCARD			= 12;	//检测卡
      public static final int
              CMD_TESTLICENSE		= 13;	//检测证书
      //--------------操作Intelligent Security Card 命令字
      public static final int
              CMD_Crypt_Base				=	0x0020;	//Intelligent Security Card 基操作命令
      public static final int
              CMD_Crypt_OpenDevice		=	0x0021;	//	初始化PKI设备
      public static final int
              CMD_Crypt_CloseDevice		=	0x0022;	//	关闭加密设备
      public static final int
              CMD_Crypt_WriteCert			=	0x0023;	//	写用户证书到加密设备
      public static final int
              CMD_Crypt_ReadCert			=	0x0024;	//	读用户证书
      public static final int
              CMD_Crypt_GenRandom			=	0x0025;	//	生成随机数
      public static final int
              CMD_Crypt_ReadPublicKey		=	0x0026;	//	获取用户公钥或根证书公钥
      public static final int
              CMD_Crypt_GenKeyPair		=	0x0027;	//	产生密钥对
      public static final int
              CMD_Crypt_Hash				=	0x0028;	//	摘要运算
      public static final int
              CMD_Crypt_PublicEncrypt		=	0x0029;	//	公钥加密
      public static final int
              CMD_Crypt_PrivateDecrypt	=	0x002a;	//	私钥解密
      /**
       * Numbering jumps here from 0x2a to 0x30, so 0x2b to 0x2f have no name and this run is not
       * contiguous.
       */
      public static final int
              CMD_Crypt_Sign				=	0x0030;	//	签名源文
      public static final int
              CMD_Crypt_SignHash			=	0x0031;	//	签名摘要
      public static final int
              CMD_Crypt_VerifySign		=	0x0032;	//	验证签名
      public static final int
              CMD_Crypt_Encrypt			=	0x0035;	//	加密数据
      public static final int
              CMD_Crypt_EncryptEx			=	0x0036;	//	加密数据
      public static final int
              CMD_Crypt_Decrypt			=	0x0037;	//	解密数据
      public static final int
              CMD_Crypt_DecryptEx			=	0x0038;	//	解密数据
      public static final int
              CMD_Crypt_GenSecKey			=	0x0039;	//	生成对称密钥
      public static final int
              CMD_Crypt_ExportSecKey		=	0x003a;	//	导出会话密钥
      public static final int
              CMD_Crypt_ImportSecKey		=	0x003b;	//	导入会话密钥
      public static final int
              CMD_Crypt_DestroyKey		=	0x003c;	//	销毁密钥
      public static final int
              CMD_Crypt_Login				=	0x003d;	//	验证PIN码
      public static final int
              CMD_Crypt_Logout			=	0x003e;	//	注销PIN码
      public static final int
              CMD_Crypt_ChangePin			=	0x003f;	//	修改PIN码
      public static final int
              CMD_Crypt_DigestData		=	0x0040;	//	摘要数据
      public static final int
              CMD_Crypt_VerifyDigestedData=	0x0041;	//	验证摘要数据
      public static final int
              CMD_Crypt_SignData			=	0x0042;	//	签名数据
      public static final int
              CMD_Crypt_VerifySignedData	=	0x0043;	//	验证签名
      public static final int
              CMD_Crypt_EnvelopData		=	0x0044;	//	加密信封数据
      public static final int
              CMD_Crypt_VerifyEnvelopedData=	0x0045;	//	解密信封数据
      public static final int
              CMD_Crypt_EncryptData		=	0x0046;	//	加密数据
      public static final int
              CMD_Crypt_DecryptData		=	0x0047;	//	解密数据
      public static final int
              CMD_Crypt_ClientHello		=	0x0048;	//	客户端发起连接
      public static final int
              CMD_Crypt_ServerHello		=	0x0049;	//	服务器响应
      public static final int
              CMD_Crypt_ClientAuth		= 	0x004a;	//	用户认证
      public static final int
              CMD_Crypt_ServerAuth		= 	0x004b;	//	服务器认证
      public static final int
              CMD_Crypt_GetUserPublicKey	= 	0x004c;	//	获取用户证书
      public static final int
              CMD_Crypt_GetCertStatus		=	0x004f;	//	获取证书状态

      /**
       * The literal is an int, so the cast is required; 0x504b is 20555, below Short.MAX_VALUE
       * (32767), so the short keeps the same positive value. A default ByteBuffer.putShort writes
       * it as the bytes 0x50 then 0x4b.
       */
      static final short PACKMARK=(short)0x504b;	// PK





      /******RSA 算法标识******/
      public static final int
              CRYPT_ALGID_NONE						= 0x00000000;	//	无
      public static final int
              CRYPT_ALGID_RSA_PKCS					= 0x00000001;	//	RSA 建议填充
      public static final int
              CRYPT_ALGID_RSA_X_509					= 0x00000003;	//	默认填充 XJ
      public static final int
              CRYPT_ALGID_MD5_RSA_PKCS				= 0x00000005;	//	RSA+MD5
      public static final int
              CRYPT_ALGID_SHA1_RSA_PKCS				= 0x00000006;	//	RSA+SHA1
      /**
       * 0x40 is also the value of S_HASH_HARD128, so a raw identifier must be read against the
       * parameter that carries it.
       */
      public static final int
              CRYPT_ALGID_SHA256_RSA_PKCS				= 0x00000040;	//	定义同上，表示签名算法
      public static final int
              CRYPT_ALGID_SHA512_RSA_PKCS				= 0x00000042;

      /**
       * The GB ECC group occupies 0x10 to 0x18 with 0x11, 0x14 and 0x16 unnamed, below the digest
       * group that starts at 0x21.
       */
      public static final int
              CRYPT_ALGID_GB_ECC						= 0x00000010;	//	GB ECC
      public static final int
              CRYPT_ALGID_GB_ECDSA_SHA1				= 0x00000012;	//	ECC+SHA1
      public static final int
              CRYPT_ALGID_GB_ECDSA_SHA256				= 0x00000013;	//	ECC+SHA256
      public static final int
              CRYPT_ALGID_GB_ECDSA_SHA512				= 0x00000015;
      public static final int
              CRYPT_ALGID_GB_ECDSA_SM3					= 0x00000017;	// ECC+SM3
      public static final int
              CRYPT_ALGID_GB_ECH						= 0x00000018;

      /******摘要算法标识******/
      public static final int
              CRYPT_ALGID_GB_SM3						= 0x00000021;	// 国密算法摘要长度32
      public static final int
              CRYPT_ALGID_GB_SHA1						= 0x00000022;	/* SGD_SHA-1	*/
      public static final int
              CRYPT_ALGID_GB_SHA256					= 0x00000023;	/* SGD_SHA-256	*/
      /**
       * 0x0025 is the same int as 0x00000025; 0x24, between SHA-256 and SHA-512, has no name.
       */
      public static final int
              CRYPT_ALGID_GB_SHA512					= 0x0025;
      /**
       * SGD_RSA and the three SGD_SM2 values sit above 0xffff; the SM2 variants share 0x00020000
       * and differ by one bit in the next byte, e.g. SGD_SM2_3 = 0x00020000 | 0x400.
       */
      public static final int
              SGD_RSA									= 0x00010000;	/**RSA**/
      public static final int
              SGD_SM2_1								= 0x00020100;	/**ECDSA签名**/
      public static final int
              SGD_SM2_2								= 0x00020200;	/**ECDSA密钥交换**/
      public static final int
              SGD_SM2_3								= 0x00020400;	/**ECDSA加密**/
      /**
       * The SGD hash values are the single bits 1, 2, 4 and 8, continued by S_HASH_HARD128 (0x40)
       * and S_HASH_MD5 (0x80); SGD_SM3 = 1 is also the value of CRYPT_ALGID_RSA_PKCS.
       */
      public static final int
              SGD_SM3									= 0x00000001;	/**SM3杂凑**/
      public static final int
              SGD_SHA1								= 0x00000002;	/**SHA-1杂凑**/
      public static final int
              SGD_SHA256								= 0x00000004;	/**SHA-256杂凑**/
      public static final int
              SGD_SHA512								= 0x00000008;	/**SHA-512杂凑**/
      public static final int
              S_HASH_HARD128							= 0x00000040;
      public static final int
              S_HASH_MD5								= 0x00000080;
      /**密码算法分组标识**/
      public static final int
              SGD_SM1_ECB								= 0x00000101;	/**SM1算法ECB加密模式**/
      public static final int
              SGD_SM1_CBC								= 0x00000102;	/**SM1算法CBC加密模式**/
      public static final int
              SGD_SM1_CFB								= 0x00000104;	/**SM1算法CFB加密模式**/
      public static final int
              SGD_SM1_OFB								= 0x00000108;	/**SM1算法OFB加密模式**/
      public static final int
              SGD_SM1_MAC								= 0x00000110;	/**SM1算法MAC运算**/
      public static final int
              SGD_SSF33_ECB							= 0x00000201;	/**SSF33算法ECB加密模式**/
      public static final int
              SGD_SSF33_CBC							= 0x00000202;	/**SSF33算法CBC加密模式**/
      public static final int
              SGD_SSF33_CFB							= 0x00000204;	/**SSF33算法CFB加密模式**/
      public static final int
              SGD_SSF33_OFB							= 0x00000208;	/**SSF33算法OFB加密模式**/
      public static final int
              SGD_SSF33_MAC							= 0x00000210;	/**SSF33算法MAC运算**/
      public static final int
              SGD_SMS4_ECB							= 0x00000401;	/**SMS4算法ECB加密模式**/
      public static final int
              SGD_SMS4_CBC							= 0x00000402;	/**SMS4算法CBC加密模式**/
      public static final int
              SGD_SMS4_CFB							= 0x00000404;	/**SMS4算法CFB加密模式**/
      public static final int
              SGD_SMS4_OFB							= 0x00000408;	/**SMS4算法OFB加密模式**/
      public static final int
              SGD_SMS4_MAC							= 0x00000410;	/**SMS4算法MAC运算**/

      /******加密算法标识******/
      public static final int
              CRYPT_ALGID_GB_SSF33					= 0x00000201;	//	SSF33
      public static final int
              CRYPT_ALGID_GB_SM1						= 0x00000101;	//	SM1 算法
      /**
       * 0x0210 is also SGD_SSF33_MAC. Each HMAC identifier is its digest identifier plus one, e.g.
       * SHA1 0x0220 becomes 0x0221.
       */
      public static final int
              CRYPT_ALGID_MD5							= 0x00000210;
      public static final int
              CRYPT_ALGID_MD5_HMAC					= 0x00000211;
      public static final int
              CRYPT_ALGID_SHA1						= 0x00000220;
      public static final int
              CRYPT_ALGID_SHA1_HMAC					= 0x00000221;
      /**
       * SHA-256, SHA-384 and SHA-512 step by 0x10 (0x250, 0x260, 0x270) and have no HMAC partner
       * here.
       */
      public static final int
              CRYPT_ALGID_SHA256						= 0x00000250;
      public static final int
              CRYPT_ALGID_SHA384						= 0x00000260;
      public static final int
              CRYPT_ALGID_SHA512						= 0x00000270;
      /**
       * These identifiers run from 0x1040 to 0x1046 with 0x1043 unnamed, and share no value with
       * the GB ECC group at 0x10 to 0x18.
       */
      public static final int
              CRYPT_ALGID_ECC							= 0x00001040;	/* 0x1040	非对称加密,用户协商，密钥交换等功能 */
      public static final int
              CRYPT_ALGID_ECDSA						= 0x00001041;	//0x1041	椭圆曲线签名算法
      public static final int
              CRYPT_ALGID_ECDSA_SHA1					= 0x00001042;	//0x1042	SHA1+椭圆曲线签名算法
      public static final int
              CRYPT_ALGID_ECDSA_SHA256				= 0x00001044;	//0x1044
      public static final int
              CRYPT_ALGID_ECDSA_SHA384				= 0x00001045;	//0x1045
      public static final int
              CRYPT_ALGID_ECDSA_SHA512				= 0x00001046;	//0x1046
      /**
       * 0x0110 is also SGD_SM1_MAC; RC4 takes 0x110 and 0x111.
       */
      public static final int
              CRYPT_ALGID_RC4_KEY_GEN					= 0x00000110;	//0x0110
      public static final int
              CRYPT_ALGID_RC4							= 0x00000111;	//0x0111
      /**
       * DES takes 0x120 to 0x125 and DES2/DES3 take 0x130 to 0x136, each with its KEY_GEN value at
       * the base.
       */
      public static final int
              CRYPT_ALGID_DES_KEY_GEN					= 0x00000120;	//0x0120
      public static final int
              CRYPT_ALGID_DES_ECB						= 0x00000121;	//0x0121
      public static final int
              CRYPT_ALGID_DES_CBC						= 0x00000122;	//0x0122
      public static final int
              CRYPT_ALGID_DES_MAC						= 0x00000123;	//	MAC of ANSI X9.9
      public static final int
              CRYPT_ALGID_DES_MAC_GENERAL				= 0x00000124;	//	RFC_2451
      public static final int
              CRYPT_ALGID_DES_CBC_PAD					= 0x00000125;	//	PKCS5Padding
      public static final int
              CRYPT_ALGID_DES2_KEY_GEN				= 0x00000130;	//	双钥 DES
      public static final int
              CRYPT_ALGID_DES3_KEY_GEN				= 0x00000131;	//	三钥 DES
      public static final int
              CRYPT_ALGID_DES3_ECB					= 0x00000132;	//0x0132
      public static final int
              CRYPT_ALGID_DES3_CBC					= 0x00000133;	//0x0133
      public static final int
              CRYPT_ALGID_DES3_MAC					= 0x00000134;	//0x0134
      public static final int
              CRYPT_ALGID_DES3_MAC_GENERAL			= 0x00000135;	/* 0x0135 */
      public static final int
              CRYPT_ALGID_DES3_CBC_PAD				= 0x00000136;	/* 0x0136 */
      /**
       * IDEA takes 0x340 to 0x345, with 0x343 and 0x344 unnamed.
       */
      public static final int
              CRYPT_ALGID_IDEA_KEY_GEN				= 0x00000340;	/* 0x0340 */
      public static final int
              CRYPT_ALGID_IDEA_ECB					= 0x00000341;	/* 0x0341 */
      public static final int
              CRYPT_ALGID_IDEA_CBC					= 0x00000342;	/* 0x0342 */
      public static final int
              CRYPT_ALGID_IDEA_CBC_PAD				= 0x00000345;	/* 0x0345 */
      /**
       * The high bit is set, so as a Java int 0x80000010 is negative (-2147483632); it orders
       * below every other identifier under < and sign-extends when widened to long unless masked
       * with 0xFFFFFFFFL. The same holds for the two SSF33 values below.
       */
      public static final int
              CRYPT_ALGID_UEA							= 0x80000010;	//0x80000010
      public static final int
              CRYPT_ALGID_SSF33						= 0x80001061;	//0x80001061
      public static final int
              CRYPT_ALGID_SSF33_KEY_GEN				= 0x80004113;	/* 0x80004113 */

      /**
       * Each nonzero SIGN_ value is a distinct single bit, so they combine without overlap, e.g.
       * SIGN_INCLUDE_DATA | SIGN_INCLUDE_CERT = 0x03; SIGN_INCLUDE_NONE sets no bit.
       */
      public static final int
              SIGN_INCLUDE_NONE						= 0x00;	/* 0x0 */
      public static final int
              SIGN_INCLUDE_DATA						= 0x01;	/* 0x1 */
      public static final int
              SIGN_INCLUDE_CERT						= 0x02;	/* 0x2 */
      public static final int
              SIGN_EXCLUDE_SIGN						= 0x04;	/* 0x4 */
      public static final int
              SIGN_HASHED_DATA						= 0x10;	/* 0x10 */


}
