/*
 * Checks the "XMLRPC" XMLKeyStore. It refuses entries before load, and load(null, null) starts it
 * empty. A certificate entry survives store and load under the same password, a wrong password
 * makes load throw IOException, and any other type name makes getInstance throw.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.Security;

import org.junit.Test;

public class XMLKeyStoreTest {

	@Test
	public void entriesSurviveStoreAndLoadUnderThePassword() throws Exception {
		Security.addProvider(new XMLSecurityProvider());
		XMLCertificate cert = TestCerts.cert("host", "host", TestCerts.newKeys());

		XMLKeyStore store = XMLKeyStore.getInstance("XMLRPC");
		try {
			store.setCertificateEntry("cs.cer", cert);
			fail("set an entry before load");
		} catch (KeyStoreException expected) {
		}
		// Null stream and password give an empty store, which must come before any
		// setCertificateEntry.
		store.load(null, null);
		store.setCertificateEntry("cs.cer", cert);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, "secret".toCharArray());

		XMLKeyStore loaded = XMLKeyStore.getInstance("XMLRPC");
		loaded.load(new ByteArrayInputStream(out.toByteArray()), "secret".toCharArray());
		assertTrue(loaded.isCertificateEntry("cs.cer"));
		assertFalse(loaded.isCertificateEntry("xmlrpc.cer"));
		// An alias that is not present gives null rather than an exception.
		assertNull(loaded.getCertificate("xmlrpc.cer"));
		assertTrue(loaded.getCertificate("cs.cer").compare(cert));

		try {
			XMLKeyStore.getInstance("XMLRPC").load(new ByteArrayInputStream(out.toByteArray()),
					"wrong".toCharArray());
			fail("loaded under a wrong password");
		} catch (IOException expected) {
		}
		try {
			XMLKeyStore.getInstance("JKS");
			fail("made a keystore of another type");
		} catch (KeyStoreException expected) {
		}
	}
}
