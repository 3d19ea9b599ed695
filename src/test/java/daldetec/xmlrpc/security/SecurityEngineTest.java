/*
 * Drives SecurityEngine through its keys and certificates in a temporary directory. getInstance
 * creates the key pair and keystore files, and the CSR is self-signed with the engine's key. A CS
 * certificate can be stored once; after that only certificates the CS signed validate or can be
 * stored, and only one of those. The second test covers storing while no CS certificate is held.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityEngineTest {

	/**
	 * One folder serves the whole class, so both tests open the same "security" directory and call
	 * reinit before relying on what the engine holds.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Made with a fresh key pair and signed by that key under the given issuer name, so it can
	 * carry the CS's name without the CS's signature.
	 */
	private static XMLCertificate foreignCert(String issuer) throws Exception {
		return TestCerts.cert("other", issuer, TestCerts.newKeys());
	}

	@Test
	public void engineMakesItsCsrAndStoresOnlyCertificatesItsCsSigned() throws Exception {
		File dir = new File(folder.getRoot(), "security");
		SecurityEngine engine = SecurityEngine.getInstance(dir);

		assertTrue(new File(dir, SecurityEngine.KEY_PAIR_FILE).exists());
		assertTrue(new File(dir, SecurityEngine.KEY_STORE_FILE).exists());
		// The shared directory may hold certificates from the other test; after reinit no CS
		// certificate is held, as the expected failure below shows.
		engine.reinit();
		XMLCertificate csr = engine.getCSR();
		assertTrue(csr.isSelfSigned());
		// verify throws on a bad signature, so this call alone checks that the CSR was signed with
		// the engine's key.
		csr.verify(engine.getPublicKey());
		try {
			engine.getCSCert();
			fail("a CS certificate before one was stored");
		} catch (GeneralSecurityException expected) {
		}
		assertFalse(engine.validateCert(csr));

		// This engine signs as the CS
		engine.storeCSCert(engine.getCSR());
		try {
			engine.storeCSCert(engine.getCSR());
			fail("stored a second CS certificate");
		} catch (CertificateException expected) {
		}
		// Same issuer name as the CS certificate but a different signing key, so the refusal rests
		// on the signature, not the name.
		XMLCertificate other = foreignCert(engine.getCSCert().getIssuer());
		assertFalse(engine.validateCert(other));
		try {
			engine.storeCert(other);
			fail("stored a certificate the CS did not sign");
		} catch (CertificateException expected) {
		}

		// signCSR signs the object in place and returns true; that same object then validates and
		// is stored.
		XMLCertificate signed = engine.getCSR();
		assertTrue(engine.signCSR(signed));
		assertTrue(engine.validateCert(signed));
		engine.storeCert(signed);
		assertEquals(signed.getSubject(), engine.getCER().getSubject());
		try {
			engine.storeCert(signed);
			fail("stored a second XMLRPC certificate");
		} catch (CertificateException expected) {
		}

		// Signing uses the engine's private key, and verifying uses the public key in the stored
		// certificate, which came from the engine's own CSR.
		Signature signing = engine.getSigningSignature();
		signing.update("message".getBytes());
		byte[] signature = signing.sign();
		Signature verifying = engine.getVerifyingSignature(engine.getCER());
		verifying.update("message".getBytes());
		assertTrue(verifying.verify(signature));

		engine.loadKeyStore();
		assertNotNull(engine.getCSCert());
		// A keystore file that cannot be read leaves the loaded keystore in use
		Files.writeString(new File(dir, SecurityEngine.KEY_STORE_FILE).toPath(), "broken");
		engine.loadKeyStore();
		assertNotNull(engine.getCSCert());

		// reinit returns true, drops the XMLRPC certificate and leaves a new CSR that verifies
		// under getPublicKey as read afterwards.
		assertTrue(engine.reinit());
		try {
			engine.getCER();
			fail("an XMLRPC certificate after reinit");
		} catch (GeneralSecurityException expected) {
		}
		engine.getCSR().verify(engine.getPublicKey());
	}

	@Test
	public void withoutCsOnlyCertificatesSignedByAnotherAreStored() throws Exception {
		File dir = new File(folder.getRoot(), "security");
		SecurityEngine engine = SecurityEngine.getInstance(dir);
		engine.reinit();
		try {
			// With no CS held, the self-signed CSR is refused, but a certificate signed under the
			// name "CA" is stored and becomes getCER.
			engine.storeCert(engine.getCSR());
			fail("stored a self-signed certificate");
		} catch (CertificateException expected) {
		}
		engine.storeCert(foreignCert("CA"));
		assertEquals("CA", engine.getCER().getIssuer());
	}
}
