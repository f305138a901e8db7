/*
 * Extracts indexed text items from a DER certificate parsed with the Bouncy Castle ASN.1 classes
 * into an X509CertificateStructure. Input arrives as raw bytes or as a hex string, which hexToByte
 * turns into bytes. covertCert builds the structure through the bIn and dIn fields, and the
 * structure overload of getCertInfo looks the index up in the static certItem table. An empty slot
 * reads a basic field or a name attribute from maps built by splitting the name text, and a filled
 * slot reads the extension's inner octets through getExtensionBytes.
 */
package isc.authclt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

public class X509CertJDK16 {
  /**
   * Valid info numbers run from 0 to 112, and main loops over exactly this range.
   */
  private static int INDEX = 113;
  private static String[] certItem = new String[INDEX];
  // 下标对应扩展项的 OID；未赋值的下标从证书基本字段或 DN 中取值
  static 
	{
//　　certItem[44]: "密钥用法"
		certItem[44]="2.5.29.15";
//　　certItem[45]: "证书扩展项目，证书主体可用放到(cRLDistributionPoints)"
		certItem[45]="2.5.29.31";
//　　certItem[52]: "防伪标识(antiCounterfeit)"
		certItem[52]="1.3.6.1.4.1.5315.100.5.1";
//　　certItem[54]: "防伪标识(godsSeal)"
		certItem[54]="1.3.6.1.4.1.5315.100.5.3";
//　　certItem[57]: "单位名称(1.3.6.1.4.1.5315.100.2.4)"
		certItem[57]="1.3.6.1.4.1.5315.100.2.4";
//　　certItem[58]: "防伪标识(subjectSignatureCode)"
		certItem[58]="1.3.6.1.4.1.5315.100.5.4";
//　　certItem[69]: "防伪标识(signingcertificateinfo)"
		certItem[69]="1.3.6.1.4.1.5315.100.5.8";
//　　certItem[70]: "防伪标识(signingcertificateinfo)"
		certItem[70]="1.3.6.1.4.1.5315.100.5.9";
//　　certItem[71]: "防伪标识(signingcertificateinfo)"
		certItem[71]="1.3.6.1.4.1.5315.100.5.11";
//　　certItem[72]: "防伪标识(signingcertificateinfo)"
		certItem[72]="1.3.6.1.4.1.5315.100.5.12";
//　　certItem[74]: "单位类型(1.3.6.1.4.1.5315.100.2.1)"
		certItem[74]="1.3.6.1.4.1.5315.100.2.1";
//　　certItem[75]: "认证机构密钥标识符(authorityKeyIdentifier)－2.5.29.35"
		certItem[75]="2.5.29.35";
//　　certItem[76]: "主题密钥标识符(subjectKeyIdentifier)－2.5.29.14"
		certItem[76]="2.5.29.14";
//　　certItem[77]: "授权信息访问(authorityInfoAccess)"
		certItem[77]="1.3.6.1.5.5.7.1.1";
//　　certItem[78]: "授权信息访问(authorityInfoAccess)"
		certItem[78]="1.3.6.1.5.5.7.1.1";
//　　certItem[79]: "cRLDataPoint(CRL)／2.5.29.31"
		certItem[79]="2.5.29.31";
//　　certItem[81]: "身份证号(1.2.86.11.7.1)"
		certItem[81]="1.2.86.11.7.1";
//　　certItem[83]: "银行金融机构代码证(1.2.86.11.7.3)"
		certItem[83]="1.2.86.11.7.3";
//　　certItem[84]: "银行金融机构编码(1.2.86.11.7.4)"
		certItem[84]="1.2.86.11.7.4";
//　　certItem[87]: "证书附加字段(special)(2.5.29.35)"
		certItem[87]="2.5.29.35";
//　　certItem[90]: "证书附加字段"
		certItem[90]="2.16.840.1.113731.29";
//　　certItem[91]: "制定证件类型(1.2.156.10197.1.501)"
		certItem[91]="1.2.156.10197.1.501";
//　　certItem[92]: "制定证件名称(1.2.156.10197.1.301)"
		certItem[92]="1.2.156.10197.1.301";
//　　certItem[112]: "Other Name（证书主题备用名称中的OtherName的值）"
		certItem[112]="2.5.29.17";
	}
    /**
     * Parser state kept on the instance and replaced by every covertCert call, so concurrent calls
     * on one instance share it.
     */
    ByteArrayInputStream bIn;
    DERInputStream dIn;
    
    /**
     * Reads only the first ASN.1 object, which must be a SEQUENCE, and ignores any trailing bytes.
     * Any failure, such as malformed input or a ClassCastException on another object type, is
     * printed and returns null.
     */
    public X509CertificateStructure covertCert(byte[] certStr)
	{
	  
	    X509CertificateStructure cert = null;
	    try
	    {
    	
		bIn = new ByteArrayInputStream(certStr);
		dIn = new DERInputStream(bIn);
    	
		ASN1Sequence seq =(ASN1Sequence)dIn.readObject(); 
    	
		cert = new X509CertificateStructure(seq);

		}
		catch(Exception ex)
		{
			System.out.println("发生异常");
			ex.printStackTrace();
			return null;
		}
		return cert;
    }
    
	/**
	 * Two lowercase hex digits per byte, dropping a zero only when it is the first byte; null
	 * gives null.
	 */
	private String byteToHex(byte[] bytes) 
	{
		StringBuffer buf=new StringBuffer();
		if (bytes==null) 
		{
			return null;
		}
		for(int i=0; i < bytes.length; i++)
		{
			if (bytes[i]==0&&i==0)
			{
				continue;
			}
			if((bytes[i]&0xf0)==0)
			{
				buf.append("0"+Integer.toHexString(bytes[i]&0xff));
			}
			else
			{
				buf.append(Integer.toHexString(bytes[i]&0xff));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Example: "0a1F" gives {0x0A, 0x1F}. The length must be even, since with an odd one the last
	 * substring runs past the end and throws an uncaught StringIndexOutOfBoundsException. Non-hex
	 * pairs are caught and return null.
	 */
	private byte[] hexToByte(String hexStr)
	{
	     int nLen = hexStr.length();
	     byte [] retByte = new byte[nLen/2];
	     String tmpStr="";
	     try{
		    for(int i=0;i<nLen;i+=2)
		    {
		        tmpStr = hexStr.substring(i,i+2);
		        retByte[i/2] =(byte) Integer.parseInt(tmpStr, 16);
					
		    }
		    return retByte;
	        }catch(NumberFormatException ne)
	        {
	        	ne.printStackTrace(); 
	    	    System.out.println("hexToByte:转换的字符串中含有非16进制的字符！");
	        	return null;
	        }
	}
	
	public String getCertInfo(String strCert, int certInfoNo)
	{
		String strCertInfo = null;
		// Parses through a fresh instance, so this object's bIn and dIn are left untouched.
		X509CertJDK16 xc = new X509CertJDK16();
		if (strCert==null||strCert.length()==0)
		{
			return null;
		}
		// A null from hexToByte is passed on, and the byte overload ends up returning null.
		byte[] bCert = hexToByte(strCert);
		strCertInfo = xc.getCertInfo(bCert,certInfoNo);
		return strCertInfo;
	}
	
	public String getCertInfo(byte[] certStr, int certInfoNo)
	{
		String str = null;
		try 
		{
			// A null structure from covertCert makes getSubjectDN throw NullPointerException,
			// which this catch turns into null.
			X509CertificateStructure cert =covertCert(certStr);
			str = getCertInfo(cert,certInfoNo);

		} catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		return str;
	}
	
	/**
	 * Returns the contents of the extension's OCTET STRING, that is the encoded value without that
	 * wrapper. Returns null when the certificate has no extensions or lacks the OID.
	 */
	public byte[] getExtensionBytes(String oid, X509Extensions exts)
	{
		X509Extension ext;
	    if (exts != null)
	    {
	    	ext = exts.getExtension(new DERObjectIdentifier(oid));
	    	if (ext != null)
	    	{
	    		return ext.getValue().getOctets();
	    	}
	    }
	    return null;
	}
	
	/**
	 * Info must lie in 0 to 112, or certItem throws ArrayIndexOutOfBoundsException past the
	 * NullPointerException catch. The DN maps and extensions are read before the try for every
	 * index.
	 */
	public String getCertInfo(X509CertificateStructure cert, int info) 
	{
		
		HashMap subjectHashMap = getSubjectDN(cert);
		HashMap issuerHashMap = getIssuerDN(cert);
		X509Extensions exts = cert.getTBSCertificate().getExtensions();
		String strCertInfo = null;
		byte[] tmpb;
		try
		{
			if (certItem[info]==null) 
			{
				switch (info) 
				{
			//　　证书版本号
					case 0: strCertInfo = "V" + Integer.toString(cert.getVersion());
					break;
			//　　证书序列号，补齐为偶数位
					case 1: 
					// Example: serial 0xA05 prints as "a05" and is padded to "0a05", so the digits
					// pair into bytes.
					strCertInfo = cert.getSerialNumber().getValue().toString(16);
					if (strCertInfo.length()%2 != 0)
						strCertInfo = "0" + strCertInfo;
					break;
			//　　证书签名算法
					case 2:
					case 3: 
					strCertInfo = cert.getSignatureAlgorithm().getObjectId().getId();
					break;
			//　　证书发布者（CN）
					case 9: 
						strCertInfo = (String)issuerHashMap.get("CN");
					break;
			//　　证书发布者（O）
					case 10: 
					strCertInfo = (String)issuerHashMap.get("O");
				break;
			//　　证书发布者（C）
					case 11: 
					strCertInfo = (String)issuerHashMap.get("C");
				break;
			//　　证书发布者（E）
					case 12: 
					strCertInfo = (String)issuerHashMap.get("E");
				break;
			//　　证书生效时间
				case 21: 
					// Keeps the first 14 characters of the time text, read as yyyyMMddHHmmss, and
					// inserts separators. Characters 0-7 are followed by a space, then 8-9, 10-11
					// and 12-13 joined by colons.
					strCertInfo = cert.getStartDate().getTime().substring(0,14);
					strCertInfo = strCertInfo.substring(0,8).concat(" ").concat(strCertInfo.substring(8,10)).concat(":").concat(
							strCertInfo.substring(10,12)).concat(":").concat(strCertInfo.substring(12,14));
					break;
			//　　证书失效时间
				case 22: 
					strCertInfo = cert.getEndDate().getTime().substring(0,14);
					strCertInfo = strCertInfo.substring(0,8).concat(" ").concat(strCertInfo.substring(8,10)).concat(":").concat(
							strCertInfo.substring(10,12)).concat(":").concat(strCertInfo.substring(12,14));
					break;
			//　　证书主体(O)
				case 24: 
				
					strCertInfo = (String)subjectHashMap.get("O");
					break;
			//　　证书主体(OU)
				case 25:
				
					strCertInfo = (String)subjectHashMap.get("OU");
					break;
			//　　证书主体(S)
				case 26: 
					strCertInfo = (String)subjectHashMap.get("S");
				break;
			//　　证书主体(CN)
				case 27: 
					strCertInfo = (String)subjectHashMap.get("CN");
					break;
			//　　证书主体(L)
				case 28: 
					strCertInfo = (String)subjectHashMap.get("L");
					break;
			//　　证书主体(T)
				case 29:
				strCertInfo = (String)subjectHashMap.get("T");
				break;
			//　　证书主体(E)，没有时取 EMAILADDRESS
				case 33: 
					strCertInfo = (String)subjectHashMap.get("E");
					if ( strCertInfo==null) {
						strCertInfo = (String)subjectHashMap.get("EMAILADDRESS");
					}
					break;
			//　　证书主体拓展字段(OID.2.5.4.16)
				case 34:
				strCertInfo = (String)subjectHashMap.get("OID.2.5.4.16");
				break;
			//　　证书拓展字段(OID.2.5.4.20)
				case 37:
				strCertInfo = (String)subjectHashMap.get("OID.2.5.4.20");
				break;
			//　　证书拓展字段(OID.2.5.4.21)
				case 38:
				strCertInfo = (String)subjectHashMap.get("OID.2.5.4.21");
				break;
			//　　证书公钥
				case 39:
				// Hex of the raw public key bits, not of the whole SubjectPublicKeyInfo.
				case 40: strCertInfo = byteToHex(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
				break;
				default:
				strCertInfo =null;
			
				}
			}
			else
			{
				switch (info) 
				{
					case 44:
					case 75:
					case 76:
					case 87:
					case 90:
					case 91:
					case 92:{
						// Hex of the inner extension value; an absent extension gives null through
						// byteToHex.
						strCertInfo =  byteToHex(getExtensionBytes(certItem[info],exts));
					}break;

					case 45:
					case 79:{	//crl
						strCertInfo = new String(getExtensionBytes(certItem[info],exts));
						int i = strCertInfo.indexOf("ldap://");
						if ( i!=-1) {
							strCertInfo = strCertInfo.substring(i);
						} 
						else {
							i = strCertInfo.indexOf("http://");
							if ( i!=-1) {
								strCertInfo = strCertInfo.substring(i);
							}
						} 
					}break;

					// Slot 71 is filled but not listed here, so it takes the trimming default.
					case 69:
					case 70:
					case 72:{
						// 去掉前两个字节后按字符串取值
						tmpb = getExtensionBytes(certItem[info],exts);
						strCertInfo =  new String(tmpb,2,tmpb.length - 2);
					}
					break;
				
					case 77:
					case 78:{
						strCertInfo = new String(getExtensionBytes(certItem[info],exts));
						int i = strCertInfo.indexOf("http://");
						if ( i!=-1) {
							strCertInfo = strCertInfo.substring(i);
						}
					}
						break;

					default:
					// Here the bytes lack the OCTET STRING wrapper, so trim drops a string tag and
					// length only when each is at most 0x20. Example: 0C 05 followed by "hello"
					// yields "hello". Slot 112 also lands here, as raw name bytes.
					strCertInfo =  new String(getExtensionBytes(certItem[info],exts));
					strCertInfo = strCertInfo.trim();
					break;
					}
				}
		}catch(NullPointerException ne)
		{
			strCertInfo = null;
		}
		return strCertInfo;
	}

	/**
	 * Parts are split at the commas not escaped with a backslash, so "Doe\, John" stays whole, escape
	 * included. Values are cut at the first equals sign, keys are trimmed but values are not, and a
	 * repeated attribute keeps its last value.
	 */
	private HashMap getSubjectDN(X509CertificateStructure cert)
	{
		HashMap hashMap = new HashMap();
		String strSubject = cert.getSubject().toString();
		String[] strArray = strSubject.split("(?<!\\\\),");
		for (int i = 0; i < strArray.length; i++)
		{
			String[] strContent = strArray[i].split("=");
			// Example: "CN=Test,O=Org" maps CN to "Test" and O to "Org". A part with no equals
			// sign throws ArrayIndexOutOfBoundsException from strContent[1], outside getCertInfo's
			// catch.
			hashMap.put(strContent[0].trim(), strContent[1]);
		}
		return hashMap;
	}
	
	/**
	 * Same parsing on the issuer name, read by cases 9 to 12.
	 */
	private HashMap getIssuerDN(X509CertificateStructure cert)
	{
		HashMap hashMap = new HashMap();
		String strIssuer = cert.getIssuer().toString();
		String[] strArray = strIssuer.split("(?<!\\\\),");
		for (int i = 0; i < strArray.length; i++)
		{
			String[] strContent = strArray[i].split("=");
			hashMap.put(strContent[0].trim(), strContent[1]);
		}
		return hashMap;
	}

  /**
   * Reads the file in one read of available() bytes, then prints every non-null item for indices 0
   * to 112 through the hex path.
   */
  public static void main(String[] args) {
    X509CertJDK16 cert = new X509CertJDK16();
    FileInputStream fis = null;
    int fLength = 0;
    byte[] buf = {};
    try
	 {
		 fis = new FileInputStream("E:\\workspace\\log4jtest\\src\\test\\sign.cer");
	        fLength = fis.available();
	        buf = new byte[fLength];
	        fis.read(buf, 0, fLength);
    }
	 catch (Exception ex)
 	{
		 System.out.println("读证书文件出错!");
	     return;
	   }

    // Takes both outer SEQUENCEs to use two-byte long-form lengths, so bytes 0-3 and 4-7 are their
    // headers. Bytes 8-12 are the explicit version A0 03 02 01 02 and byte 13 is the serial
    // INTEGER tag. Byte 14 is therefore the serial length, and the serial starts at 15.
    byte lenSerialNumber = buf[14];
    byte[] bSerialNumber = new byte[lenSerialNumber];
    System.arraycopy(buf, 15, bSerialNumber, 0, lenSerialNumber) ;
    String serialNumber = cert.byteToHex(bSerialNumber);
    System.out.println("serialNumber=" + serialNumber);
   
    String  str = "";
    for (int i=0; i<INDEX; i++)
    {
      str = cert.getCertInfo(cert.byteToHex(buf),i);
      if (str!=null) 
      {
        System.out.println("i="+i+" :"+ str);
      }
      
    }
    
    String userendtime = cert.getCertInfo(buf, 22);
    String userstarttime = cert.getCertInfo(buf, 21);
    
    // Parses the two strings produced by cases 21 and 22; a parse failure prints a message.
    DateFormat df = new SimpleDateFormat("yyyyMMdd hh:mm:ss");
    Date endDate = null;
    Date startDate = null;
    try {
      endDate = df.parse(userendtime);
      startDate = df.parse(userstarttime);
    }
    catch (ParseException e) {
      e.printStackTrace();
      System.out.println("证书有效期错误！");
      
    }
  }

}
