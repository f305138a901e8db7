/*
 * Builds two self-signed RSA certificates once, then reads fields from them by numeric index with
 * both certificate parsers. X509Cert and X509CertJDK16 agree on serial, subject common name and
 * unit. They differ in how they render an escaped comma and in the time zone of validity dates.
 * Unknown indexes and bytes that do not parse give null.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertInfoTest {
	private static byte[] der;
	private static byte[] comma;
	/**
	 * Fixed instants, so the expected date strings can be formatted from the same values.
	 */
	private static final Date NOT_BEFORE = new Date(1500000000000L);
	private static final Date NOT_AFTER = new Date(1900000000000L);

	@BeforeClass
	public static void makeCertificate() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial has a leading zero nibble, which index 1 must keep as "0abcdef012".
		gen.setSerialNumber(new BigInteger("0abcdef012", 16));
		gen.setIssuerDN(new X500Principal("CN=Test CA"));
		gen.setSubjectDN(new X500Principal("CN=Slot1,OU=Unit"));
		gen.setNotBefore(NOT_BEFORE);
		gen.setNotAfter(NOT_AFTER);
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA1withRSA");
		der = gen.generate(kp.getPrivate()).getEncoded();
		// The second certificate's common name holds an escaped comma, to test splitting of name
		// values.
		gen.setSubjectDN(new X500Principal("CN=Doe\\, John,OU=Unit"));
		comma = gen.generate(kp.getPrivate()).getEncoded();
	}

	@Test
	public void jdkParser() {
		X509Cert xc = new X509Cert();
		assertEquals("V3", xc.getCertInfo(der, 0));
		assertEquals("0abcdef012", xc.getCertInfo(der, 1));
		assertEquals("Slot1", xc.getCertInfo(der, 27));
		assertEquals("Test CA", xc.getCertInfo(der, 9));
		// X509Cert formats dates in the JVM's default time zone, while bouncyCastleParser formats
		// index 22 in UTC.
		assertEquals(new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(NOT_BEFORE), xc.getCertInfo(der, 21));
		assertNull(xc.getCertInfo(der, 76));
		// Three bytes that are not a certificate give null rather than an exception.
		assertNull(xc.getCertInfo(new byte[] { 1, 2, 3 }, 1));
	}

	@Test
	public void commaInsideANameValue() {
		assertEquals("Unit", new X509Cert().getCertInfo(comma, 25));
		// The same comma comes back quoted from X509Cert and backslash-escaped from X509CertJDK16.
		assertEquals("\"Doe, John\"", new X509Cert().getCertInfo(comma, 27));
		assertEquals("Unit", new X509CertJDK16().getCertInfo(comma, 25));
		assertEquals("Doe\\, John", new X509CertJDK16().getCertInfo(comma, 27));
	}

	@Test
	public void bouncyCastleParser() {
		X509CertJDK16 xc = new X509CertJDK16();
		assertEquals("0abcdef012", xc.getCertInfo(der, 1));
		assertEquals("Slot1", xc.getCertInfo(der, 27));
		assertEquals("Unit", xc.getCertInfo(der, 25));
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(NOT_AFTER), xc.getCertInfo(der, 22));
		// Index 2 gives the signature algorithm OID, which here is the OID for the SHA1withRSA
		// used to sign.
		assertEquals("1.2.840.113549.1.1.5", xc.getCertInfo(der, 2));
		assertNull(xc.getCertInfo(der, 75));
		// getCertInfo also accepts the certificate as a hex string and returns the same serial.
		assertEquals(xc.getCertInfo(der, 1), xc.getCertInfo(new IscJcrypt().byteToHex(der), 1));
	}
}
