/*
 * Reads an X.509 certificate with the JDK CertificateFactory, from DER bytes or a file, and
 * returns one text item picked by an index. The static certItem table routes the index. An empty
 * slot goes to a switch over basic fields and the subject or issuer name maps. A filled slot names
 * an extension OID, whose raw value is hex-encoded, cut at a URL or decoded as text. All
 * getCertInfo overloads end in the one taking an X509Certificate.
 */
package isc.authclt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class X509Cert{
	/**
	 * Valid info numbers run from 0 to INDEX-1, that is 112, and main loops over exactly this
	 * range.
	 */
	private static int INDEX=113;
	/**
	 * Slots 45 and 79, 75 and 87, and 77 and 78 share an OID and a branch, so each pair returns
	 * the same text.
	 */
	private static String[] certItem=new String[INDEX];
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
//　　certItem[112]: "Other Name（证书主题备用名称中的OtherName的值）"
		certItem[112]="2.5.29.17";
	}
	
	/**
	 * Writes two lowercase hex digits per byte, padding values below 0x10 with a zero, and skips a
	 * zero byte only at index 0. Example: {0x00, 0x8A, 0x05} gives "8a05". Null returns null, and
	 * an empty array returns an empty string.
	 */
	public String byteToHex(byte[] bytes) 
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
	 * Parse errors are printed and yield null, as they do in the file-path overload below.
	 */
	public String getCertInfo(byte[] certStr, int certInfoNo)
	{
		String strCertInfo = null;
		try 
		{
			ByteArrayInputStream certStream = new ByteArrayInputStream(certStr);  
			X509Certificate cert = (X509Certificate) CertificateFactory  
					.getInstance("X509").generateCertificate(certStream);  
			strCertInfo = getCertInfo(cert,certInfoNo);

		} catch (CertificateException e) 
		{
			e.printStackTrace();
		}
		return strCertInfo;
	}

	public String getCertInfo(String certPathName, int certInfoNo)
	{
		String strCertInfo = null;
		try 
		{
			FileInputStream certStream = new FileInputStream(certPathName);  
			X509Certificate cert = (X509Certificate) CertificateFactory  
					.getInstance("X509").generateCertificate(certStream);  
			strCertInfo = getCertInfo(cert,certInfoNo);

		} catch (CertificateException e) 
		{
			e.printStackTrace();
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return strCertInfo;
	}
	
	/**
	 * Info must lie in 0 to 112, since any other value throws ArrayIndexOutOfBoundsException at
	 * certItem, outside the NullPointerException catch. Both DN maps are built before the try for
	 * every index, so errors from DN parsing also leave this method.
	 */
	public String getCertInfo(java.security.cert.X509Certificate cert, int info) 
	{
		
		HashMap subjectHashMap = getSubjectDN(cert);
		HashMap issuerHashMap = getIssuerDN(cert);
		String strCertInfo = null;
		try
		{
			if (certItem[info]==null) 
			{
				switch (info) 
				{
			//　　证书版本号
					case 0: 
					strCertInfo = "V"+ Integer.toString(cert.getVersion());
					break;
			//　　证书序列号
					case 1:
					// Example: serial 35333 is 0x8A05, toByteArray yields {0x00, 0x8A, 0x05}, and
					// byteToHex drops that leading zero, giving "8a05".
					strCertInfo = byteToHex(cert.getSerialNumber().toByteArray()) ;
					break;
			//　　证书签名算法
					case 2:
					case 3: 
					strCertInfo = cert.getSigAlgName();
					break;
			//　　证书发布者（CN）
					case 9: 
						strCertInfo = (String)issuerHashMap.get("CN");
					break;
			//　　证书生效时间
				case 21: 
					// Uses the JVM default time zone and a 24-hour clock.
					strCertInfo = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(cert.getNotBefore());
					break;
			//　　证书失效时间
				case 22: 
					strCertInfo = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(cert.getNotAfter());
					break;
			//　　证书主体(OU)
				case 25:
				
					strCertInfo = (String)subjectHashMap.get("OU");
					break;
			//　　证书主体(CN)
				case 27: 
					strCertInfo = (String)subjectHashMap.get("CN");
					break;
			//　　证书主体(T)
				case 29:
				strCertInfo = (String)subjectHashMap.get("T");
				break;
			//　　证书主体(EMAILADDRESS)
				case 33: 
					strCertInfo = (String)subjectHashMap.get("EMAILADDRESS");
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
				case 40:
				strCertInfo = cert.getPublicKey().toString();
				break;
				default: 
				strCertInfo =null;
			
				}
			}
			else
			{
				
				int i=0;
				
				switch (info) 
				{
					case 44:	//keyUsage
					case 75:	//authorityKeyIdentifier
					case 76:	//subjectKeyIdentifier
					case 87:
						// getExtensionValue returns the DER OCTET STRING wrapping the value, so
						// the hex begins with tag 04 and its length.
						strCertInfo =  byteToHex(cert.getExtensionValue(certItem[info]));
						break;
						
					case 77:
					case 78:	//authorityInfoAccess
						strCertInfo = new String(cert.getExtensionValue(certItem[info]));
						i = strCertInfo.indexOf("http://");
						if ( i!=-1) {
							strCertInfo = strCertInfo.substring(i);
						}
						break;
					

					case 45:	//crl
					case 79:	//crl
						strCertInfo = new String(cert.getExtensionValue(certItem[info]));
						i = strCertInfo.indexOf("ldap://");
						if ( i!=-1) {
							strCertInfo = strCertInfo.substring(i);
						} else {
							i = strCertInfo.indexOf("http://");
							if ( i!=-1) {
								strCertInfo = strCertInfo.substring(i);
							}
						}
						break;

					case 112:
						Object[] saniArray=null;
						try {
							// With no such extension, or after a CertificateParsingException,
							// saniArray stays null. The loop's length access then throws, and the
							// outer catch turns that into null.
							saniArray = cert.getSubjectAlternativeNames().toArray();
						} catch (CertificateParsingException e) {
							e.printStackTrace();
						}
						for (int j = 0; j < saniArray.length; j++) 
						{
							// Each entry lists the name type, then its value. Type 0 is otherName,
							// which the JDK hands over as DER bytes, hence the "[B" check. When
							// several entries match, the last one wins.
							List<Object> itemArray=(List<Object>)saniArray[j];
							if ( itemArray.get(0).toString().equals("0")) {
								Object objTemp=itemArray.get(1);
								if ( objTemp.getClass().getName().equals("[B")) {
									byte objStream[]=(byte[])objTemp;
									//跳过前 20 字节头部，第 20 字节为值的长度
									strCertInfo =new String(objStream, 20, objStream[19]);
								}
							}
						}
						break;

					default:

						// trim strips leading and trailing chars up to U+0020, so DER header bytes
						// vanish only if each is at most 0x20. Example: 04 07 0C 05 followed by
						// "hello" yields "hello".
						strCertInfo =  new String(cert.getExtensionValue(certItem[info])).trim();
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
	 * Parts are split at the commas outside quotes, so a quoted value such as "Doe, John" stays whole,
	 * quotes included. Values are cut at the first equals sign they contain. Keys are trimmed but
	 * values are not, and a repeated attribute keeps its last value.
	 */
	private HashMap getSubjectDN(java.security.cert.X509Certificate cert)
	{
		HashMap hashMap = new HashMap();
		String strSubject = cert.getSubjectDN().toString();
		String[] strArray = strSubject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i = 0; i < strArray.length; i++)
		{
			String[] strContent = strArray[i].split("=");
			// Example: "CN=Test, O=Org" gives keys CN and O with values "Test" and "Org". A part
			// with no equals sign makes strContent[1] throw ArrayIndexOutOfBoundsException.
			hashMap.put(strContent[0].trim(), strContent[1]);
		}
		return hashMap;
	}
	
	/**
	 * Same parsing on the issuer name; only case 9 reads this map.
	 */
	private HashMap getIssuerDN(java.security.cert.X509Certificate cert)
	{
		HashMap hashMap = new HashMap();
		String strIssuer = cert.getIssuerDN().toString();
		String[] strArray = strIssuer.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i = 0; i < strArray.length; i++)
		{
			String[] strContent = strArray[i].split("=");
			hashMap.put(strContent[0].trim(), strContent[1]);
		}
		return hashMap;
	}
	
	/**
	 * Reparses the file for every index and prints each non-null item with its index.
	 */
	public static void main(String[] args) 
	{
		X509Cert xc = new X509Cert();
		int i = 0;
		String strCertNew = null;
		for (i=0; i<INDEX; i++)
		{
			strCertNew = xc.getCertInfo("E:/workspace/isc_auth_client_d9/src/sign.cer", i);
			if (strCertNew!=null) 
			{
				System.out.println("i="+i+" :"+ strCertNew);
			}
			
		}
	}

}
