/*
 * Tests XMLCertificate through the "XMLRPC" CertificateFactory and the NULLXML signature, which
 * the provider added in setUp supplies. Each test makes a certificate from one of two 512-bit DSA
 * key pairs, signs it, encodes it with getEncoded, reads it back and checks it. The cases cover
 * self-signed and issuer-signed certificates, refusal of a second signature, an edited field,
 * expiry, text with no Signature element, and NULLXML.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class XMLCertificateTest {

	private static KeyPair subjectKeys;
	private static KeyPair issuerKeys;

	@BeforeClass
	public static void setUp() throws Exception {
		// Security.addProvider returns -1 and changes nothing if a provider of that name is
		// already installed.
		Security.addProvider(new XMLSecurityProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(512);
		subjectKeys = generator.genKeyPair();
		issuerKeys = generator.genKeyPair();
	}

	/**
	 * expiresIn is in milliseconds from now; a negative value, such as -1000, gives a certificate
	 * that has already expired.
	 */
	private static XMLCertificate newCert(long expiresIn) {
		return new XMLCertificate("host", "host", subjectKeys.getPublic(),
				new Date(System.currentTimeMillis() + expiresIn), null);
	}

	private static XMLCertificate readBack(byte[] encoded) throws CertificateException {
		return (XMLCertificate) CertificateFactory.getInstance("XMLRPC")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	@Test
	public void selfSignedCertificateReadsBackAndVerifies() throws Exception {
		XMLCertificate cert = newCert(60000);
		// sign without an issuer name makes the certificate self-signed, as isSelfSigned confirms
		// after reading back.
		cert.sign("SHA1withDSA", subjectKeys.getPrivate());

		XMLCertificate read = readBack(cert.getEncoded());
		read.verify(subjectKeys.getPublic());
		assertTrue(read.compare(cert));
		assertTrue(read.isSelfSigned());
		assertFalse(read.isExpired());
		assertEquals(cert.getExpiration(), read.getExpiration());
		assertEquals("SHA1withDSA", read.getAlgorithm());
		// Encoding is stable: the read copy encodes to exactly the bytes it was read from.
		assertArrayEquals(cert.getEncoded(), read.getEncoded());
	}

	@Test
	public void certificateSignedByIssuerVerifiesOnlyWithIssuerKeyAndCannotBeSignedAgain() throws Exception {
		XMLCertificate cert = newCert(60000);
		cert.sign("SHA1withDSA", "CA", issuerKeys.getPrivate());

		XMLCertificate read = readBack(cert.getEncoded());
		assertEquals("CA", read.getIssuer());
		assertFalse(read.isSelfSigned());
		read.verify(issuerKeys.getPublic());
		try {
			read.verify(subjectKeys.getPublic());
			fail("verified with the wrong key");
		} catch (SignatureException expected) {
		}
		try {
			// A certificate that is already signed refuses a second signature, even with another
			// issuer and key.
			read.sign("SHA1withDSA", "Other CA", subjectKeys.getPrivate());
			fail("signed twice");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void changedFieldFailsVerification() throws Exception {
		XMLCertificate cert = newCert(60000);
		cert.sign("SHA1withDSA", "CA", issuerKeys.getPrivate());
		// Parsing still succeeds after the edit, but the signature covers the subject, so compare
		// is false and verify throws.
		String text = new String(cert.getEncoded()).replace("<Subject>host<", "<Subject>intruder<");

		XMLCertificate changed = readBack(text.getBytes());
		assertFalse(changed.compare(cert));
		try {
			changed.verify(issuerKeys.getPublic());
			fail("a changed certificate verified");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void expiryAndUnreadableCertificates() throws Exception {
		XMLCertificate cert = newCert(-1000);
		cert.sign("SHA1withDSA", subjectKeys.getPrivate());
		// The expiry date survives encoding: one second in the past reads back as expired.
		assertTrue(readBack(cert.getEncoded()).isExpired());

		// With the Signature element removed, parsing itself fails, so an unsigned certificate
		// cannot be read.
		String unsigned = new String(cert.getEncoded()).replaceAll("<Signature>.*</Signature>", "");
		try {
			readBack(unsigned.getBytes());
			fail("read a certificate without a signature");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void nullSignatureSignsFixedBytesAndVerifiesAll() throws Exception {
		Signature sig = Signature.getInstance("NULLXML");
		sig.initSign(subjectKeys.getPrivate());
		sig.update("data".getBytes());
		// NULLXML gives the eight bytes 0 to 7 whatever data is fed in.
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, sig.sign());

		XMLCertificate cert = newCert(60000);
		cert.sign("NULLXML", subjectKeys.getPrivate());
		// Signed with the subject key yet verified with the issuer key, which NULLXML accepts.
		readBack(cert.getEncoded()).verify(issuerKeys.getPublic());
	}
}
