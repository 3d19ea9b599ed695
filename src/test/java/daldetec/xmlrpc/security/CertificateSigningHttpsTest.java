/*
 * Runs the certificate signing server as a separate process with a TLS keystore and checks that
 * CertificateSigningUtil, with its HTTPS flag set, signs the local certificate, which the security
 * engine then validates. The JVM trust store is pointed at that same keystore, so the client's TLS
 * handshake accepts the server.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIns;

public class CertificateSigningHttpsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void localCertificateIsSignedThroughTheCsOverHttps() throws Exception {
		File root = folder.getRoot();
		File passwords = new File(root, "passwords");
		Files.writeString(passwords.toPath(), "admin=secret\n");
		File keystore = StandIns.tlsKeystore(root, "changeit");
		int port = StandIns.freePort();
		File settings = StandIns.zwsProperties(root, StandIns.freePort(), false, new File(root, "local"));
		// The server process gets its port, a data folder, the password file, and the TLS keystore
		// with its password as arguments.
		Process cs = StandIns.start(new File(root, "cs.log"), settings, port, "standin.CertificateSigningServer",
				String.valueOf(port), new File(root, "cs").getPath(), passwords.getPath(),
				keystore.getPath(), "changeit");
		try {
			System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// XMLSecurityDir sends the local certificate files to the same folder the engine is
			// opened on below.
			System.setProperty("XMLSecurityDir", new File(root, "local").getPath());

			CertificateSigningUtil signer = new CertificateSigningUtil("127.0.0.1", port, true,
					"admin", "tree", "secret".toCharArray());
			assertTrue(signer.signLocalCertificate());
			assertEquals(CertificateSigningUtil.NO_ERROR, signer.getErrorCode());
			SecurityEngine engine = SecurityEngine.getInstance(new File(root, "local"));
			assertTrue(engine.validateCert(engine.getCER()));
		} finally {
			cs.destroy();
		}
	}
}
