/*
 * STAND-IN for the signature authentication server (the "803 server", the encryption device)
 * that isc.authclt talks to over TCP. The real server cannot be had; this one is for tests and
 * tries only and is not part of isc.jar. It speaks the project's own framing (CryptPro,
 * PackHeader) and keeps per container an RSA-1024 key pair with a self-signed certificate.
 * Start: java isc.stub.AuthServer <PIN> [port]  (listens on 127.0.0.1, port 7001 by default).
 */
package isc.stub;

import isc.authclt.CryptPro;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public class AuthServer extends ServerSocket {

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
		X509Certificate cert;
	}

	/** What one connection has opened. */
	static class Session {
		Container container;
		boolean loggedIn;
	}

	final SecureRandom random = new SecureRandom();
	private final String pin;
	private final Map<String, Container> containers = new ConcurrentHashMap<String, Container>();
	final CryptPro cp = new CryptPro();

	public AuthServer(int port, String pin) throws IOException {
		setReuseAddress(true);
		bind(new InetSocketAddress("127.0.0.1", port), 100);
		this.pin = pin;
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
			t[i] = new Template(7, values[i], values[i].length);
		return t;
	}

	Template[] handle(Session s, int cmd, Template[] t) throws Exception {
		if (cmd == 0x21) {
			s.container = container(new String(bytes(t[0])));
			return out();
		}
		if (cmd == 0x3d) {
			byte[] p = bytes(t[0]);
			int n = p.length > 0 && p[p.length - 1] == 0 ? p.length - 1 : p.length;
			if (!pin.equals(new String(p, 0, n)))
				throw new Fail(168);
			s.loggedIn = true;
			return out();
		}
		if (cmd == 8)
			return out();
		if (!s.loggedIn || s.container == null)
			throw new Fail(37);
		Container c = s.container;
		switch (cmd) {
		case 0x24:
			return out(c.cert.getEncoded());
		case 0x26:
			return out(c.rsa.getPublic().getEncoded());
		case 0x25: {
			byte[] r = new byte[t[0].valueLen];
			random.nextBytes(r);
			return out(r);
		}
		case 0x28:
			return out(digest(t[1].valueLen, bytes(t[0])));
		case 0x48: {
			byte[] hello = new byte[20];
			random.nextBytes(hello);
			ByteBuffer.wrap(hello).putInt(16, t[0].valueLen);
			return out(hello);
		}
		case 0x49: {
			byte[] serverRandom = new byte[16];
			random.nextBytes(serverRandom);
			return out(concat(serverRandom, bytes(t[0])), serverRandom);
		}
		case 0x4a: {
			byte[] serverHello = bytes(t[0]);
			byte[] cert = c.cert.getEncoded();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(c.rsa.getPrivate());
			sig.update(serverHello);
			return out(concat(lengthed(cert), lengthed(serverHello), sig.sign()));
		}
		case 0x4b:
			return serverAuth(bytes(t[0]), bytes(t[1]));
		case 0x4f: {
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
		case 0x4c: {
			X509Certificate cert = parse(bytes(t[0]));
			if (cert == null)
				throw new Fail(10);
			return out(cert.getPublicKey().getEncoded());
		}
		default:
			throw new Fail(87);
		}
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
			case 0x210:
				return MessageDigest.getInstance("MD5").digest(data);
			case 0x220:
				return MessageDigest.getInstance("SHA-1").digest(data);
			case 0x250:
				return MessageDigest.getInstance("SHA-256").digest(data);
			case 0x21:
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

	/** A 2-byte big-endian length, then the bytes. */
	static byte[] lengthed(byte[] b) {
		return concat(new byte[] { (byte) (b.length >> 8), (byte) b.length }, b);
	}

	static byte[] field(ByteBuffer b) throws Fail {
		if (b.remaining() < 2)
			throw new Fail(10);
		int n = b.getShort() & 0xffff;
		if (b.remaining() < n)
			throw new Fail(10);
		byte[] f = new byte[n];
		b.get(f);
		return f;
	}
}
