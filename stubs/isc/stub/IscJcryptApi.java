/*
 * STAND-IN for the native library IscJcryptApi that isc.crypt.IscJcrypt loads; that library
 * cannot be had. stubs/IscJcryptApi.c is built into libIscJcryptApi.so and hands each native
 * call to the static method of the same name and parameters here, which does the work with
 * the project's own classes (CryptPro, AuthClient, CryptError, X509Cert) against the server
 * named in authclt.ini (the server stand-in, isc.stub.AuthServer, in tests and tries).
 * For tests and tries only; not part of isc.jar.
 */
package isc.stub;

import isc.authclt.AuthClient;
import isc.authclt.CryptError;
import isc.authclt.CryptPro;
import isc.authclt.CryptProHead;
import isc.authclt.RecvData;
import isc.authclt.SlotData;
import isc.authclt.SocketData;
import isc.authclt.X509Cert;
import isc.util.CommonMethod;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each opened device as an integer handle, counted up from 1, that keys one SocketData and
 * one SlotData in two concurrent maps. Crypt_OpenDevice reads the host and port from authclt.ini
 * on the class path, with defaults when it is absent, and takes the container name up to its first
 * zero byte. Crypt_Login needs that handle, returning 3 without it, and stores the password before
 * it opens the container. Crypt_CloseDevice drops both entries. Most other calls pass the handle's
 * socket to one shared AuthClient, and put copies the reply into the caller's buffer. The
 * algorithm-name, hex, string and time helpers use no handle.
 */
public class IscJcryptApi {
	private static final Map<Integer, SocketData> sockets = new ConcurrentHashMap<Integer, SocketData>();
	private static final Map<Integer, SlotData> slots = new ConcurrentHashMap<Integer, SlotData>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final AuthClient ac = new AuthClient();

	/** Copies a reply into the caller's buffer and sets its length; 8 when it does not fit. */
	private static int put(int err, RecvData rd, byte[] out, int[] outLen) {
		if (err != 0)
			return err;
		int n = rd.getRecvLen();
		if (n > out.length)
			return 8;
		System.arraycopy(rd.getRecvData(), 0, out, 0, n);
		outLen[0] = n;
		return 0;
	}

	public static int Crypt_OpenDevice(int[] handle, byte[] container, String provider, int provType, int flags) {
		Properties ini = new Properties();
		try {
			InputStream in = IscJcryptApi.class.getClassLoader().getResourceAsStream("authclt.ini");
			if (in != null) {
				ini.load(in);
				in.close();
			}
			SocketData sd = new SocketData(ini.getProperty("hostip1", "127.0.0.1"),
					Integer.parseInt(ini.getProperty("port", "7001")), 10000);
			int n = 0;
			while (n < container.length && container[n] != 0)
				n++;
			SlotData slot = new SlotData();
			slot.szContainer = new String(container, 0, n);
			slot.szProvider = provider;
			slot.dwProvType = provType;
			slot.dwFlags = flags;
			int h = nextHandle.getAndIncrement();
			sockets.put(h, sd);
			slots.put(h, slot);
			handle[0] = h;
			return 0;
		} catch (Exception e) {
			return 95;
		}
	}

	/** Opens the container on the server and logs in with the password (CryptPro.OpenDevice). */
	public static int Crypt_Login(int handle, String passwd) {
		SlotData slot = slots.get(handle);
		if (slot == null)
			return 3;
		slot.user_pin.setLength(0);
		slot.user_pin.append(passwd);
		try {
			return new CryptPro().OpenDevice(slot, sockets.get(handle));
		} catch (Exception e) {
			return 95;
		}
	}

	public static int Crypt_CloseDevice(int handle) {
		SocketData sd = sockets.remove(handle);
		slots.remove(handle);
		if (sd == null)
			return 3;
		sd.destroy();
		return 0;
	}

	public static int Crypt_ReadCert(int handle, int certNo, byte[] out, int[] outLen) throws Exception {
		RecvData rd = new RecvData();
		return put(ac.Crypt_ReadCert(sockets.get(handle), certNo, rd), rd, out, outLen);
	}

	public static int Crypt_Hash(int handle, byte[] data, int len, int algId, byte[] out, int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_Hash(sockets.get(handle), data, len, algId, rd), rd, out, outLen);
	}

	public static int Crypt_HashFile(int handle, String fileName, int algId, byte[] out, int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_HashFile(fileName, algId, rd), rd, out, outLen);
	}

	public static int Crypt_Sign(int handle, byte[] data, int len, int algId, int keySpec, byte[] out, int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_Sign(sockets.get(handle), data, len, algId, keySpec, rd), rd, out, outLen);
	}

	public static int Crypt_SignHash(int handle, byte[] hash, int len, int algId, int keySpec, byte[] out,
			int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_SignHash(sockets.get(handle), hash, len, algId, keySpec, rd), rd, out, outLen);
	}

	public static int Crypt_SignData(int handle, byte[] data, int len, int algId, byte[] time, int flags, byte[] out,
			int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_SignData(sockets.get(handle), data, len, algId, time, flags, rd), rd, out,
				outLen);
	}

	public static int Crypt_VerifySign(int handle, byte[] data, int len, int algId, int keySpec, byte[] sign,
			int signLen, byte[] key, int keyLen) {
		return ac.Crypt_VerifySign(sockets.get(handle), data, len, algId, keySpec, sign,
				signLen, key, keyLen);
	}

	public static int Crypt_VerifySignedData(int handle, byte[] signed, int signedLen, int flags, byte[] data,
			int dataLen, byte[] cert, int certLen) {
		return ac.Crypt_VerifySignedData(sockets.get(handle), signed, signedLen, flags,
				data, dataLen, cert, certLen);
	}

	/** The digest algorithm whose OID the signed data holds, SHA-1 or MD5; 58 for neither. */
	public static int Crypt_GetHashAlgId(byte[] signed, int len, int[] hashAlgId) {
		String hex = ByteToHexString(signed, len);
		if (hex.contains("2b0e03021a"))
			hashAlgId[0] = CryptProHead.CRYPT_ALGID_SHA1;
		else if (hex.contains("2a864886f70d0205"))
			hashAlgId[0] = CryptProHead.CRYPT_ALGID_MD5;
		else
			return 58;
		return 0;
	}

	public static int Crypt_EnvelopData(int handle, byte[] data, int len, int encAlgId, byte[] cert, int certLen,
			int signAlgId, byte[] time, int flags, byte[] out, int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_EnvelopData(sockets.get(handle), data, len, encAlgId, cert,
				certLen, signAlgId, time, flags, rd), rd, out, outLen);
	}

	public static int Crypt_VerifyEnvelopedData(int handle, byte[] env, int envLen, byte[] encKey, int encKeyLen,
			byte[] signerCert, int signerCertLen, byte[] out, int[] outLen) {
		RecvData rd = new RecvData();
		return put(ac.Crypt_VerifyEnvelopedData(sockets.get(handle), env, envLen, encKey, encKeyLen,
				signerCert, signerCertLen, rd), rd, out, outLen);
	}

	public static int Crypt_ServerHello(int handle, byte[] clientHello, int len, byte[] out, int[] outLen,
			byte[] random, int[] randomLen) {
		RecvData rd = new RecvData();
		int err = put(ac.Crypt_ServerHello(sockets.get(handle), clientHello, len, rd), rd, out, outLen);
		if (err == 0) {
			System.arraycopy(rd.getRecvData1(), 0, random, 0, rd.getRecvLen1());
			randomLen[0] = rd.getRecvLen1();
		}
		return err;
	}

	public static int Crypt_ServerAuth(int handle, byte[] clientAuth, int len, byte[] random, int randomLen,
			byte[] out, int[] outLen, byte[] sessionKey, int[] sessionKeyLen) {
		RecvData rd = new RecvData();
		int err = put(ac.Crypt_ServerAuth(sockets.get(handle), clientAuth, len, random, randomLen, rd), rd,
				out, outLen);
		if (err == 0) {
			int n = Math.min(rd.getRecvLen1(), sessionKey.length);
			System.arraycopy(rd.getRecvData1(), 0, sessionKey, 0, n);
			sessionKeyLen[0] = n;
		}
		return err;
	}

	public static int Crypt_AlgNameToAlgId(String name, int[] algId) {
		int id = ac.Crypt_AlgNameToAlgId(name);
		if (id == 58)
			return 58;
		algId[0] = id;
		return 0;
	}

	public static int Crypt_SignAlgIdToHashAlgId(int signAlgId, int[] hashAlgId) {
		int id = ac.Crypt_SignAlgIdToHashAlgId(signAlgId);
		if (id == 57)
			return 57;
		hashAlgId[0] = id;
		return 0;
	}

	/** The message's bytes, at most max of them; returns their count. */
	public static int Crypt_GetErrorMsg(int code, byte[] msg, int max) {
		byte[] b = CryptError.Crypt_GetErrorMsg(code).getBytes();
		int n = Math.min(b.length, Math.min(max, msg.length));
		System.arraycopy(b, 0, msg, 0, n);
		return n;
	}

	/** Certificate item infoNo (X509Cert's numbering); 18 when the certificate lacks it. */
	public static int GetCertInfo(int certLen, byte[] cert, int infoNo, int[] outLen, byte[] out) {
		String info = new X509Cert().getCertInfo(Arrays.copyOf(cert, certLen), infoNo);
		if (info == null)
			return 18;
		byte[] b = info.getBytes();
		if (b.length > Math.min(outLen[0], out.length))
			return 8;
		System.arraycopy(b, 0, out, 0, b.length);
		outLen[0] = b.length;
		return 0;
	}

	/** Reads up to len bytes of hex into out; returns how many. */
	public static int HexStringToByteArray(String hex, byte[] out, int len) {
		int n = Math.min(Math.min(hex.length() / 2, len), out.length);
		for (int i = 0; i < n; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return n;
	}

	public static int StringToByteArray(String src, byte[] out, int len) {
		byte[] b = src.getBytes();
		int n = Math.min(Math.min(b.length, len), out.length);
		System.arraycopy(b, 0, out, 0, n);
		return n;
	}

	public static String ByteToHexString(byte[] data, int len) {
		return CommonMethod.byteToHexStr(data, len);
	}

	/** "yyyyMMdd HH:mm:ss" into the year (2 bytes), month, day, hour, minute and second. */
	public static int Time_StrToByte(String time, byte[] out) {
		byte[] t = new isc.authclt.IscJcrypt().timeStrToByte(time);
		System.arraycopy(t, 0, out, 0, Math.min(t.length, out.length));
		return 0;
	}
}
