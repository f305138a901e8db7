/*
 * Maps integer error codes from the crypto and authentication layer to Chinese messages. A static
 * initializer fills a 256-slot table once, when the class loads. Crypt_GetErrorMsg first checks a
 * few code ranges and single values that carry their own text, and falls back to the table for all
 * other codes. Codes with no table entry, or outside the table, get a generic unknown-error
 * message. main prints the message for each code up to 0x100, plus one sample code.
 */
package isc.authclt;

public class CryptError implements CryptErrHead{

	/**
	 * Sets the table size, so valid lookup indexes are 0 to 255; slots in the gaps between groups
	 * stay null.
	 */
	private static int errCount=256;
	static String []	errorStr= new String[errCount]; 
	/**
	 * The groups are laid out by range: general errors from 0, module errors from 32,
	 * authentication from 81, LDAP and OCSP from 0x80, USB key from 0xa0, algorithm library from
	 * 0xc0, and gateway codes from 0xf0.
	 */
	static
	{
		errorStr[0]="操作成功";
		errorStr[1]="操作被取消";
		errorStr[2]="内存分配错误";
		errorStr[3]="无效的句柄";
		errorStr[4]="无效的指针";
		errorStr[5]="无效的输入指针";
		errorStr[6]="无效的输出指针";
		errorStr[7]="输入数据长度错误";
		errorStr[8]="输出缓冲区太小";
		errorStr[9]="数据长度错误";
		errorStr[10]="数据格式错误";
		errorStr[11]="函数参数错误";
		errorStr[12]="函数调用失败";
		errorStr[13]="文件未找到";
		errorStr[14]="文件打开失败";
		errorStr[15]="文件读失败";
		errorStr[16]="文件写失败";
		errorStr[17]="模块装入失败";
		errorStr[18]="对象未找到";
		errorStr[19]="超时错误";

		//加密模块错误
		errorStr[32]="加密模块未初始化";
		errorStr[33]="加密模块内部错误";
		errorStr[34]="加密模块不存在";
		errorStr[35]="加密模块未打开";
		errorStr[36]="密钥盒不存在";
		errorStr[37]="未登录";
		errorStr[38]="已登录";
		errorStr[39]="签名验证错误";
		errorStr[40]="签名错误";
		errorStr[41]="分块长度错误";
		errorStr[42]="加密设备运行错误";
		errorStr[43]="无效的密钥";
		errorStr[44]="算法不匹配";
		errorStr[45]="私钥未找到";
		errorStr[46]="私钥已存在";
		errorStr[47]="密钥未创建";
		errorStr[48]="HASH未创建";
		errorStr[49]="HASH已结束";
		errorStr[50]="PKCS1块类型错误";
		errorStr[51]="PKCS1数据长度错误";
		errorStr[52]="解编码时出错";
		errorStr[53]="解编码时数据太短";
		errorStr[54]="非数字串";
		errorStr[55]="数据标志错误";
		errorStr[56]="解编码数据格式错误";
		errorStr[57]="密码算法ID错误";
		errorStr[58]="密码算法OID错误";
		errorStr[59]="编码时CONTEXT设置错误";
		errorStr[62]="无证书";
		errorStr[63]="证书已损坏";
		errorStr[61]="未找到CA密钥数据";
		errorStr[62]="卡内无证书";
		errorStr[63]="证书太长";
		errorStr[64]="密钥文件写错误";
		errorStr[65]="密钥文件读错误";
		errorStr[66]="密钥文件已损坏";
		errorStr[67]="密钥文件不存在";
		errorStr[68]="读卡器动态库未找到";
		errorStr[69]="读卡器动态库未装入";
		errorStr[70]="读卡器动态库中一个函数未找到";
		errorStr[71]="发送至认证服务器错误";
		errorStr[72]="接收自认证服务器错误";

		//认证错误
		errorStr[81]="身份认证失败";
		errorStr[82]="非法USER";
		errorStr[83]="非法IP来源";
		errorStr[84]="数据包校验错误";
		errorStr[85]="数据包长度错误";
		errorStr[86]="数据包格式错误";
		errorStr[87]="无效的命令码";
		errorStr[88]="无效的命令参数";
		errorStr[89]="无效的证书请求";
		errorStr[90]="数据库打开失败";
		errorStr[91]="数据库操作失败";
		errorStr[92]="生成证书失败";
		errorStr[93]="加密设备运行错误";
		errorStr[95]="网络通信错误";

		errorStr[96]="证书不存在";
		errorStr[102]="证书已停用";
		errorStr[98]="证书已挂失";
		errorStr[99]="证书已注销";
		errorStr[100]="证书未生效";
		errorStr[101]="证书已过期";
		errorStr[97]="证书已作废";
		
		errorStr[103]="证书状态未知";
		errorStr[104]="证书验证错误";
		errorStr[105]="证书已损坏";
		errorStr[106]="证书已存在";
		errorStr[107]="证书状态标记无效";
		errorStr[108]="操作权限不足";
		errorStr[109]="未经过身份认证";
		errorStr[110]="未建立连接";
		errorStr[111]="数据错误";
		errorStr[112]="认证数据已过期";
		errorStr[113]="认证服务器忙";
		errorStr[114]="CA未被信任";
		errorStr[115]="签名认证服务器IP地址配置错误！";

		//ukey错误
		errorStr[0x000000a0]="端口号错误";
		errorStr[0x000000a1]="USBKEY操作失败";
		errorStr[0x000000a2]="端口打开失败(故障或冲突)";
		errorStr[0x000000a3]="打开USB端口失败(故障或UsbKey未插)";
		errorStr[0x000000a4]="未连读卡器或读卡器应答错误";
		errorStr[0x000000a5]="读卡器故障";
		errorStr[0x000000a6]="USBKEY已锁死";
		errorStr[0x000000a7]="未插USBKEY";
		errorStr[0x000000c1]="USBKEY已改变";
		errorStr[0x000000a8]="口令验证错误";
		errorStr[0x000000a9]="无此权限,安全状态不满足";
		errorStr[0x000000aa]="输入BUF错";
		errorStr[0x000000ab]="超时错误(可能是IC卡未插或插反了)";
		errorStr[0x000000ac]="USBKEY文件不存在";
		errorStr[0x000000ad]="USBKEY文件已存在";
		errorStr[0x000000ae]="USBKEY记录不存在";
		errorStr[0x000000af]="USBKEY文件空间已满";
		errorStr[0x000000b0]="USBKEY非法";
		errorStr[0x000000b1]="验证失败";

		errorStr[0x000000b4]="函数输入参数错误";
		errorStr[0x000000b5]="无效的新口令,新口令不能为全'0'";
		errorStr[0x000000b6]="无效的口令,实用口令不能为全'0'";
		errorStr[0x000000b7]="USBKEY未初始化";
		errorStr[0x000000b8]="USBKEY文件系统已存在，卡片需要重新初始化";


		//算法库错误
		errorStr[0x000000c0]="加密设备未知错误";
		errorStr[0x000000c1]="要读取的数据不存在";
		errorStr[0x000000c2]="密码卡不存在";
		errorStr[0x000000c3]="IO传送标志错误";
		errorStr[0x000000c4]="动态库应答接收错误";
		errorStr[0x000000c5]="数据长度错误";
		errorStr[0x000000c6]="BER编码格式错误";
		errorStr[0x000000c7]="MAC验证错误";
		errorStr[0x000000c8]="MAC长度错误";
		errorStr[0x000000c9]="HASH比较错误";
		errorStr[0x000000ca]="设备忙";
		errorStr[0x000000cb]="设备未打开";
		errorStr[0x000000cc]="打开设备错误";
		errorStr[0x000000cd]="加密卡内部错误";
		errorStr[0x000000ce]="密码算法类型错误";
		errorStr[0x000000cf]="输入数据错误";

		//网关>kmc错误
		errorStr[0x000000f5]="开始";
		errorStr[0x000000f0]="双机同步连接建立";
		errorStr[0x000000f1]="双机同步连接断开";
		errorStr[0x000000f2]="系统未初始化";
		errorStr[0x000000f3]="CA证书不存在";
		errorStr[0x000000f4]="CA证书验证错误";

		//LDAP错误
		errorStr[0x00000080]="LDAP未初始化";
		errorStr[0x00000081]="LDAP对象已经存在";
		errorStr[0x00000082]="LDAP对象未找到";
		errorStr[0x00000083]="LDAP初始化失败";
		errorStr[0x00000084]="LDAP绑定失败";
		errorStr[0x00000085]="LDAP解除绑定失败";
		errorStr[0x00000086]="LDAP添加CRL失败";
		errorStr[0x00000087]="LDAP添加证书失败";
		errorStr[0x00000088]="LDAP删除CRL失败";
		errorStr[0x00000089]="LDAP删除证书失败";
		errorStr[0x0000008a]="LDAP查找证书失败";
		errorStr[0x0000008b]="LDAP查找黑名单失败";
		errorStr[0x0000008c]="LDAP连接失败";

		//OCSP错误
		errorStr[0x0000008d]="OCSP连接失败";
		errorStr[0x0000008e]="OCSP未初始化";
		errorStr[0x0000008f]="发送至OCSP失败";
		errorStr[0x00000090]="接收自OCSP失败";
		errorStr[0x00000091]="接收自OCSP的数据包验证错误";
		errorStr[0x000000c0]="没有安装USBKEY驱动";
	}


    /**
     * The special ranges are checked in order before the table, so a code in one of them never
     * reaches the table lookup; for example, 940598211 falls in the retry range, and its low four
     * bits give 3 retries.
     */
    public static String Crypt_GetErrorMsg(int errID)
    {
	   String msg="";
	   // Because && binds tighter than ||, this accepts 10000 to 11030, or the same span offset by
	   // 0x30000000, such as 0x30000000+10500.
	   if (errID>=10000&&errID<=11030 || errID>=(0x30000000+10000) && ((0x30000000+10000+1030) >= errID))
	   {
	       msg = "网络通信错误";
	   }
	   else
	   if (errID>=940598208 && errID<=940598223)
	   {
	       //低4位为剩余重试次数
	       msg="口令验证错误,你还有"+(errID & 0x0000000F) + "次重试机会";
	   }
	   else if(errID==940572684)
	   {
		   // Only this exact value maps here; the sample code in main, 0x3810000c, is equal to it.
		   msg="USBKEY未插入";
	   }
	   else
	   {
	        // Negative codes and codes of 256 or more throw an out-of-bounds exception; the catch
	        // swallows it, so they fall through to the unknown-error text.
	        try{
	     	    msg = errorStr[errID];
	       		// A null slot is a code with no message, and it also drops to the unknown-error
	       		// text.
	       		if(msg!=null)
	            	return msg;
	       }catch (java.lang.ArrayIndexOutOfBoundsException e)
		   {
	       }
	       return("未知错误");
	   }
	   // This is reached from the three special-case branches, because the table branch always
	   // returns inside its else.
	   return msg;
    }


	/**
	 * Prints each code from 0 to 0x100; the last one is past the table and shows the unknown-error
	 * text. The special USB key code is printed after the loop.
	 */
	public static void main(String[] args){
		for(int i=0;i<0x101;i++){
			System.out.println("i="+Integer.toHexString(i)+":"+Crypt_GetErrorMsg(i));
		}
		System.out.println(Crypt_GetErrorMsg(0x3810000c));
	}

}
