/*
 * STAND-IN for the signature authentication server (the "803 server", the encryption device)
 * that isc.authclt talks to over TCP. The real server cannot be had; this one is for tests and
 * tries only and is not part of isc.jar. It speaks the project's own framing (CryptPro,
 * PackHeader) and keeps per container an RSA-1024 key pair with a self-signed certificate
 * and a P-256 EC key pair.
 * Algorithm substitution: the device-only ciphers SM1 (257, 258), SSF33 (513, 514, 0x80001061)
 * and SMS4 (1025, 1026) are done as AES-128 with the first 16 key bytes (ECB for the odd ids,
 * CBC with a zero IV for the even ones); the SM2 signatures (ids 0x10, 0x17) are ECDSA on
 * P-256 over the SM3 digest. DES3_CBC, RC4, MD5, SHA-1, SHA-256 and RSA are the real ones.
 * Start: java isc.stub.AuthServer <PIN> [port]  (listens on 127.0.0.1, port 7001 by default).
 */
package isc.stub;

import isc.authclt.CryptPro;
import isc.authclt.CryptProHead;
import isc.authclt.Packet;
import isc.authclt.RecvData;
import isc.authclt.SocketData;
import isc.authclt.Template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class AuthServer extends ServerSocket implements CryptProHead {

	/** A command's failure, answered with its CryptError code. */
	static class Fail extends Exception {
		final int code;

		Fail(int code) {
			this.code = code;
		}
	}

	/** Key pair and certificate of one container. */
	static class Container {
		KeyPair rsa;
		KeyPair ec;
		X509Certificate cert;
	}

	/** A session key made by CMD_Crypt_GenSecKey. */
	static class SessionKey {
		final int cipher;
		final byte[] key;

		SessionKey(int cipher, byte[] key) {
			this.cipher = cipher;
			this.key = key;
		}
	}

	/** What one connection has opened. */
	static class Session {
		Container container;
		boolean loggedIn;
	}

	final SecureRandom random = new SecureRandom();
	private final String pin;
	private final Map<String, Container> containers = new ConcurrentHashMap<String, Container>();
	private final Map<Integer, SessionKey> sessionKeys = new ConcurrentHashMap<Integer, SessionKey>();
	private final AtomicInteger nextHandle = new AtomicInteger(1);
	private final byte[] d9Key = new byte[24];
	final CryptPro cp = new CryptPro();

	public AuthServer(int port, String pin) throws IOException {
		setReuseAddress(true);
		bind(new InetSocketAddress("127.0.0.1", port), 100);
		this.pin = pin;
		random.nextBytes(d9Key);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: AuthServer <PIN> [port]");
			System.exit(2);
		}
		AuthServer server = new AuthServer(args.length > 1 ? Integer.parseInt(args[1]) : 7001, args[0]);
		System.out.println("stand-in server listening on 127.0.0.1:" + server.getLocalPort());
		server.serve();
	}

	/** Serves in a daemon thread. */
	public void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void serve() {
		while (!isClosed()) {
			final SocketData sd = new SocketData();
			try {
				implAccept(sd);
				sd.is = sd.getInputStream();
				sd.os = sd.getOutputStream();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					session(sd);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	private void session(SocketData sd) {
		Session s = new Session();
		RecvData rd = new RecvData();
		try {
			while (cp.recvDataMac(sd, rd, null) == 0) {
				byte[] req = rd.getRecvData();
				int headLen = (req[1] & 0xff) == 0xfe ? 8 : 4;
				Packet head = cp.decode_head(req);
				Template[] t = new Template[16];
				cp.CryptGetTemplateFromBuffer(Arrays.copyOfRange(req, headLen, req.length), head.len, t, new int[1]);
				byte[] reply;
				try {
					reply = encode(head.cmd, handle(s, head.cmd & 0xff, t));
				} catch (Fail f) {
					reply = ByteBuffer.allocate(12).put(cp.encode_head(head.cmd, 1, 8)).putInt(f.code).array();
				}
				if (cp.sendDataMac(sd, reply, reply.length, rd.getPackNo(), null, 0) != 0)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sd.destroy();
	}

	private byte[] encode(int cmd, Template[] out) {
		if (out.length == 0) {
			byte[] head = cp.encode_head(cmd, 0, 1);
			return Arrays.copyOf(head, head.length + 1);
		}
		return cp.Crypt_Encode_Packet(cmd, out, out.length);
	}

	static byte[] bytes(Template t) {
		return t.bValue == null ? new byte[0] : t.bValue;
	}

	static Template[] out(byte[]... values) {
		Template[] t = new Template[values.length];
		for (int i = 0; i < values.length; i++)
			t[i] = new Template(CKA_TYPE_OUT_PTR, values[i], values[i].length);
		return t;
	}

	Template[] handle(Session s, int cmd, Template[] t) throws Exception {
		if (cmd == CMD_Crypt_OpenDevice) {
			s.container = container(new String(bytes(t[0])));
			return out();
		}
		if (cmd == CMD_Crypt_Login) {
			byte[] p = bytes(t[0]);
			int n = p.length > 0 && p[p.length - 1] == 0 ? p.length - 1 : p.length;
			if (!pin.equals(new String(p, 0, n)))
				throw new Fail(168);
			s.loggedIn = true;
			return out();
		}
		if (cmd == CMD_TESTNET)
			return out();
		if (!s.loggedIn || s.container == null)
			throw new Fail(37);
		Container c = s.container;
		switch (cmd) {
		case CMD_Crypt_ReadCert:
			return out(c.cert.getEncoded());
		case CMD_Crypt_ReadPublicKey:
			return out(c.rsa.getPublic().getEncoded());
		case CMD_Crypt_GenRandom: {
			byte[] r = new byte[t[0].valueLen];
			random.nextBytes(r);
			return out(r);
		}
		case CMD_Crypt_Hash:
			return out(digest(t[1].valueLen, bytes(t[0])));
		case CMD_Crypt_ClientHello: {
			byte[] hello = new byte[20];
			random.nextBytes(hello);
			ByteBuffer.wrap(hello).putInt(16, t[0].valueLen);
			return out(hello);
		}
		case CMD_Crypt_ServerHello: {
			byte[] serverRandom = new byte[16];
			random.nextBytes(serverRandom);
			return out(concat(serverRandom, bytes(t[0])), serverRandom);
		}
		case CMD_Crypt_ClientAuth: {
			byte[] serverHello = bytes(t[0]);
			byte[] cert = c.cert.getEncoded();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(c.rsa.getPrivate());
			sig.update(serverHello);
			return out(concat(lengthed(cert), lengthed(serverHello), sig.sign()));
		}
		case CMD_Crypt_ServerAuth:
			return serverAuth(bytes(t[0]), bytes(t[1]));
		case CMD_Crypt_GetCertStatus: {
			X509Certificate cert = parse(bytes(t[0]));
			if (cert == null || owner(cert) == null)
				throw new Fail(96);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new Fail(101);
			} catch (CertificateNotYetValidException e) {
				throw new Fail(100);
			}
			return out(cert.getSerialNumber().toByteArray());
		}
		case CMD_Crypt_GetUserPublicKey: {
			X509Certificate cert = parse(bytes(t[0]));
			if (cert == null)
				throw new Fail(10);
			return out(cert.getPublicKey().getEncoded());
		}
		case CMD_Crypt_Sign:
			return out(sign(c, t[1].valueLen, bytes(t[0]), (t[2].valueLen & SIGN_HASHED_DATA) != 0));
		case CMD_Crypt_SignHash:
			return out(sign(c, t[1].valueLen, bytes(t[0]), true));
		case CMD_Crypt_VerifySign: {
			byte[] data = bytes(t[0]);
			X509Certificate cert = parse(bytes(t[4]));
			PublicKey key = cert != null ? null : publicKey(bytes(t[4]));
			int id = t[1].valueLen;
			if (!verifySign(c, cert, key, id, data, false, bytes(t[3]))
					&& !(data.length == digest(digestIdOf(id), new byte[0]).length && verifySign(c, cert, key, id, data, true, bytes(t[3]))))
				throw new Fail(39);
			return out();
		}
		case CMD_Crypt_SignData: {
			int id = t[1].valueLen;
			int flags = t[3].valueLen;
			byte[] data = bytes(t[0]);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(id));
			v.add(new DERObjectIdentifier(oid(digestIdOf(id))));
			v.add(new DEROctetString((flags & SIGN_EXCLUDE_SIGN) != 0 ? new byte[0] : sign(c, id, data, (flags & SIGN_HASHED_DATA) != 0)));
			if ((flags & SIGN_INCLUDE_DATA) != 0)
				v.add(new DERTaggedObject(0, new DEROctetString(data)));
			if ((flags & SIGN_INCLUDE_CERT) != 0)
				v.add(new DERTaggedObject(1, new DEROctetString(c.cert.getEncoded())));
			if ((flags & 8) != 0)
				v.add(new DERTaggedObject(2, new DEROctetString(bytes(t[2]))));
			return out(new DERSequence(v).getEncoded());
		}
		case CMD_Crypt_VerifySignedData:
			return verifySignedData(c, bytes(t[0]), t[1].valueLen, bytes(t[2]), bytes(t[3]));
		case CMD_Crypt_DigestData: {
			int id = t[1].valueLen == 0 ? CRYPT_ALGID_SHA1 : t[1].valueLen;
			return out(new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(oid(id)), new DERNull()),
					digest(id, bytes(t[0]))).getEncoded());
		}
		case CMD_Crypt_VerifyDigestedData: {
			DigestInfo di;
			try {
				di = new DigestInfo((ASN1Sequence) new ASN1InputStream(bytes(t[1])).readObject());
			} catch (Exception e) {
				throw new Fail(10);
			}
			String id = di.getAlgorithmId().getObjectId().getId();
			for (int alg : new int[] { CRYPT_ALGID_MD5, CRYPT_ALGID_SHA1, CRYPT_ALGID_SHA256, CRYPT_ALGID_GB_SM3 })
				if (oid(alg).equals(id))
					if (Arrays.equals(digest(alg, bytes(t[0])), di.getDigest()))
						return out();
					else
						throw new Fail(201);
			throw new Fail(58);
		}
		case CMD_Crypt_Encrypt:
		case CMD_Crypt_Decrypt:
			return out(cipher(t[1].valueLen, bytes(t[3]), bytes(t[0]), cmd == CMD_Crypt_Encrypt));
		case CMD_Crypt_GenSecKey: {
			byte[] key = new byte[24];
			random.nextBytes(key);
			int handle = nextHandle.getAndIncrement();
			sessionKeys.put(handle, new SessionKey(t[0].valueLen, key));
			return new Template[] { new Template(CKA_TYPE_INT4, null, handle) };
		}
		case CMD_Crypt_DestroyKey:
			if (sessionKeys.remove(t[0].valueLen) == null)
				throw new Fail(43);
			return out();
		case CMD_Crypt_EncryptEx:
		case CMD_Crypt_DecryptEx: {
			SessionKey k = sessionKeys.get(t[0].valueLen);
			if (k == null)
				throw new Fail(43);
			return out(cipher(k.cipher, k.key, bytes(t[1]), cmd == CMD_Crypt_EncryptEx));
		}
		case CMD_Crypt_EnvelopData:
			return out(envelope(c, bytes(t[0]), t[1].valueLen, bytes(t[2]), t[3].valueLen, bytes(t[4]), t[5].valueLen));
		case CMD_Crypt_VerifyEnvelopedData:
			return out(openEnvelope(bytes(t[0]), bytes(t[2])));
		default:
			throw new Fail(87);
		}
	}

	private Template[] verifySignedData(Container c, byte[] signed, int flags, byte[] source, byte[] cert)
			throws Exception {
		int id;
		byte[] sig;
		byte[] content = null;
		byte[] inner = null;
		try {
			ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(signed).readObject();
			id = ((DERInteger) seq.getObjectAt(0)).getValue().intValue();
			sig = ((ASN1OctetString) seq.getObjectAt(2)).getOctets();
			for (int i = 3; i < seq.size(); i++) {
				ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);
				byte[] octets = ASN1OctetString.getInstance(o, true).getOctets();
				if (o.getTagNo() == 0)
					content = octets;
				else if (o.getTagNo() == 1)
					inner = octets;
			}
		} catch (Exception e) {
			throw new Fail(10);
		}
		boolean isDigest = (flags & SIGN_HASHED_DATA) != 0;
		if (source.length == 0) {
			source = content;
			isDigest = false;
		}
		if (source == null)
			throw new Fail(9);
		X509Certificate x = parse(cert.length > 0 ? cert : inner == null ? new byte[0] : inner);
		if (!verifySign(c, x, null, id, source, isDigest, sig))
			throw new Fail(39);
		return out();
	}

	/** Envelope: content key under the recipient's RSA key; D9: the record under the stand-in's key. */
	private byte[] envelope(Container c, byte[] data, int cipher, byte[] recipient, int signId, byte[] code,
			int flags) throws Exception {
		byte[] sig = signId != 0 && (flags & SIGN_EXCLUDE_SIGN) == 0 ? sign(c, signId, data, false) : new byte[0];
		if (recipient.length == 0 && (flags >>> 24) == 0xD9) {
			String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			byte[] time = new byte[6];
			for (int i = 0; i < 6; i++)
				time[i] = (byte) Integer.parseInt(now.substring(2 * i, 2 * i + 2));
			byte[] record = concat(Arrays.copyOf(code, 8), new byte[] { (byte) (data.length >> 8), (byte) data.length },
					data, new byte[] { (byte) sig.length }, sig,
					Arrays.copyOf(c.cert.getSerialNumber().toByteArray(), 34), time, new byte[66]);
			return concat(new byte[] { (byte) 0xD9 }, int4(cipher), cipher(cipher, d9Key, record, true));
		}
		X509Certificate to = parse(recipient);
		if (to == null || owner(to) == null)
			throw new Fail(96);
		byte[] key = new byte[24];
		random.nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, to.getPublicKey());
		return concat(new byte[] { 0 }, int4(cipher), lengthed(to.getEncoded()), lengthed(rsa.doFinal(key)),
				lengthed(cipher(cipher, key, data, true)), int4(signId), lengthed(sig));
	}

	private byte[] openEnvelope(byte[] env, byte[] code) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(env);
		if (b.remaining() < 5)
			throw new Fail(10);
		byte kind = b.get();
		int cipher = b.getInt();
		if (kind == (byte) 0xD9) {
			byte[] d9 = new byte[217];
			Arrays.fill(d9, (byte) 0xD9);
			if (!Arrays.equals(d9, code))
				throw new Fail(43);
			return cipher(cipher, d9Key, Arrays.copyOfRange(env, 5, env.length), false);
		}
		X509Certificate to = parse(field(b));
		Container r = to == null ? null : owner(to);
		if (r == null)
			throw new Fail(45);
		byte[] key;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, r.rsa.getPrivate());
			key = rsa.doFinal(field(b));
		} catch (GeneralSecurityException e) {
			throw new Fail(10);
		}
		byte[] data = cipher(cipher, key, field(b), false);
		if (b.remaining() < 4)
			throw new Fail(10);
		int signId = b.getInt();
		byte[] sig = field(b);
		if (sig.length > 0 && code.length > 0 && !verifySign(r, parse(code), null, signId, data, false, sig))
			throw new Fail(39);
		return data;
	}

	/** The signature of data (or of a digest) by the container's RSA key, or its EC key for the SM2 ids. */
	byte[] sign(Container c, int id, byte[] data, boolean isDigest) throws Exception {
		Signature sig = Signature.getInstance(isEc(id) ? "NONEwithECDSA" : "NONEwithRSA");
		sig.initSign(isEc(id) ? c.ec.getPrivate() : c.rsa.getPrivate());
		sig.update(signInput(id, data, isDigest));
		return sig.sign();
	}

	/**
	 * Checks a signature with the given RSA key, else the certificate's, else the session
	 * container's; the SM2 ids use the EC key of the certificate's container or the session's.
	 */
	boolean verifySign(Container c, X509Certificate cert, PublicKey rsaKey, int id, byte[] data, boolean isDigest,
			byte[] signature) throws Exception {
		PublicKey key;
		if (isEc(id))
			key = (cert != null && owner(cert) != null ? owner(cert) : c).ec.getPublic();
		else
			key = rsaKey != null ? rsaKey : cert != null ? cert.getPublicKey() : c.rsa.getPublic();
		try {
			return verify(isEc(id) ? "NONEwithECDSA" : "NONEwithRSA", key, signInput(id, data, isDigest), signature);
		} catch (java.security.InvalidKeyException e) {
			return false;
		}
	}

	static boolean isEc(int id) {
		return id == CRYPT_ALGID_GB_ECC || id == CRYPT_ALGID_GB_ECDSA_SM3;
	}

	/** What NONEwithRSA or NONEwithECDSA signs: the bytes themselves for id 1, else the (wrapped) digest. */
	static byte[] signInput(int id, byte[] data, boolean isDigest) throws Exception {
		if (id == CRYPT_ALGID_RSA_PKCS)
			return data;
		int digestId = digestIdOf(id);
		byte[] h = isDigest ? data : digest(digestId, data);
		if (isEc(id))
			return h;
		return new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(oid(digestId)), new DERNull()), h)
				.getEncoded();
	}

	static int digestIdOf(int signId) throws Fail {
		switch (signId) {
		case CRYPT_ALGID_MD5_RSA_PKCS:
			return CRYPT_ALGID_MD5;
		case CRYPT_ALGID_RSA_PKCS:
		case CRYPT_ALGID_SHA1_RSA_PKCS:
			return CRYPT_ALGID_SHA1;
		case CRYPT_ALGID_SHA256_RSA_PKCS:
			return CRYPT_ALGID_SHA256;
		case CRYPT_ALGID_GB_ECC:
		case CRYPT_ALGID_GB_ECDSA_SM3:
			return CRYPT_ALGID_GB_SM3;
		default:
			throw new Fail(57);
		}
	}

	static String oid(int digestId) throws Fail {
		switch (digestId) {
		case CRYPT_ALGID_MD5:
			return "1.2.840.113549.2.5";
		case CRYPT_ALGID_SHA1:
			return "1.3.14.3.2.26";
		case CRYPT_ALGID_SHA256:
			return "2.16.840.1.101.3.4.2.1";
		case CRYPT_ALGID_GB_SM3:
			return "1.2.156.10197.1.401";
		default:
			throw new Fail(57);
		}
	}

	/** Encrypts or decrypts with a cipher id; the device-only ciphers are AES-128 here. */
	static byte[] cipher(int id, byte[] key, byte[] data, boolean encrypt) throws Fail {
		String alg;
		int keyLen = 16;
		int ivLen = 0;
		switch (id) {
		case CRYPT_ALGID_DES3_CBC:
			alg = "DESede/CBC/PKCS5Padding";
			keyLen = 24;
			ivLen = 8;
			break;
		case CRYPT_ALGID_RC4:
			alg = "ARCFOUR";
			keyLen = key.length;
			break;
		case CRYPT_ALGID_GB_SM1:
		case CRYPT_ALGID_GB_SSF33:
		case SGD_SMS4_ECB:
		case CRYPT_ALGID_SSF33:
			alg = "AES/ECB/PKCS5Padding";
			break;
		case SGD_SM1_CBC:
		case SGD_SSF33_CBC:
		case SGD_SMS4_CBC:
			alg = "AES/CBC/PKCS5Padding";
			ivLen = 16;
			break;
		default:
			throw new Fail(57);
		}
		if (key.length < keyLen || keyLen == 0)
			throw new Fail(43);
		try {
			Cipher c = Cipher.getInstance(alg);
			SecretKeySpec k = new SecretKeySpec(key, 0, keyLen, alg.split("/")[0]);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (ivLen > 0)
				c.init(mode, k, new IvParameterSpec(new byte[ivLen]));
			else
				c.init(mode, k);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new Fail(10);
		}
	}

	static PublicKey publicKey(byte[] der) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] int4(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/** Checks a client auth against the server random that the client altered. */
	private Template[] serverAuth(byte[] clientAuth, byte[] altered) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(clientAuth);
		byte[] cert = field(b);
		byte[] serverHello = field(b);
		byte[] sig = new byte[b.remaining()];
		b.get(sig);
		if (altered.length != 16 || serverHello.length < 16)
			throw new Fail(81);
		for (int i = 4; i < 16; i++)
			if ((byte) ~altered[i] != serverHello[i])
				throw new Fail(81);
		X509Certificate x = parse(cert);
		if (x == null || !verify("SHA1withRSA", x.getPublicKey(), serverHello, sig))
			throw new Fail(39);
		byte[] sessionKey = new byte[16];
		random.nextBytes(sessionKey);
		return out(cert, sessionKey);
	}

	static boolean verify(String alg, PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(alg);
		sig.initVerify(key);
		sig.update(data);
		try {
			return sig.verify(signature);
		} catch (java.security.SignatureException e) {
			return false;
		}
	}

	static byte[] digest(int id, byte[] data) throws Fail {
		try {
			switch (id) {
			case CRYPT_ALGID_MD5:
				return MessageDigest.getInstance("MD5").digest(data);
			case CRYPT_ALGID_SHA1:
				return MessageDigest.getInstance("SHA-1").digest(data);
			case CRYPT_ALGID_SHA256:
				return MessageDigest.getInstance("SHA-256").digest(data);
			case CRYPT_ALGID_GB_SM3:
				return new isc.authclt.SM3Digest().sm3Digest(data, data.length);
			default:
				throw new Fail(57);
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new Fail(57);
		}
	}

	Container container(String name) throws Exception {
		Container c = containers.get(name);
		if (c != null)
			return c;
		synchronized (containers) {
			c = containers.get(name);
			if (c == null) {
				c = new Container();
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(1024, random);
				c.rsa = kpg.generateKeyPair();
				X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
				gen.setSerialNumber(new BigInteger(62, random).setBit(62));
				X500Principal dn = new X500Principal("CN=" + name);
				gen.setIssuerDN(dn);
				gen.setSubjectDN(dn);
				long now = System.currentTimeMillis();
				gen.setNotBefore(new Date(now - 86400000L));
				gen.setNotAfter(new Date(now + 3650L * 86400000L));
				gen.setPublicKey(c.rsa.getPublic());
				gen.setSignatureAlgorithm("SHA1withRSA");
				c.cert = gen.generate(c.rsa.getPrivate(), random);
				KeyPairGenerator ecg = KeyPairGenerator.getInstance("EC");
				ecg.initialize(new ECGenParameterSpec("secp256r1"), random);
				c.ec = ecg.generateKeyPair();
				containers.put(name, c);
			}
		}
		return c;
	}

	/** The container whose certificate this is, or null. */
	Container owner(X509Certificate cert) {
		for (Container c : containers.values())
			if (c.cert.equals(cert))
				return c;
		return null;
	}

	static X509Certificate parse(byte[] der) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** A 4-byte big-endian length, then the bytes. */
	static byte[] lengthed(byte[] b) {
		return concat(ByteBuffer.allocate(4).putInt(b.length).array(), b);
	}

	static byte[] field(ByteBuffer b) throws Fail {
		if (b.remaining() < 4)
			throw new Fail(10);
		int n = b.getInt();
		if (n < 0 || b.remaining() < n)
			throw new Fail(10);
		byte[] f = new byte[n];
		b.get(f);
		return f;
	}
}
