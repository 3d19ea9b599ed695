package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIns;

public class CertificateSigningTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static int csPort;
	private static Process cs;
	private static Process servlet;
	private static SecurityEngine engine;

	@BeforeClass
	public static void setUp() throws Exception {
		File root = folder.getRoot();
		File passwords = new File(root, "passwords");
		Files.writeString(passwords.toPath(), "admin=secret\n");
		csPort = StandIns.freePort();
		int servletPort = StandIns.freePort();
		File settings = StandIns.zwsProperties(root, servletPort, false, new File(root, "servlet"));

		cs = StandIns.start(new File(root, "cs.log"), settings, csPort, "standin.CertificateSigningServer",
				String.valueOf(csPort), new File(root, "cs").getPath(), passwords.getPath());
		servlet = StandIns.start(new File(root, "servlet.log"), settings, servletPort, "standin.XMLRPCServlet");

		System.setProperty("zws_properties", settings.getPath());
		System.setProperty("XMLSecurityDir", new File(root, "local").getPath());
		engine = SecurityEngine.getInstance(new File(root, "local"));
	}

	@AfterClass
	public static void tearDown() {
		cs.destroy();
		servlet.destroy();
	}

	private static CertificateSigningUtil util(int port, String password) throws Exception {
		return new CertificateSigningUtil("127.0.0.1", port, false, "admin", "tree", password.toCharArray());
	}

	@Test
	public void localCertificateIsSignedThroughTheCs() throws Exception {
		CertificateSigningUtil refused = util(csPort, "wrong");
		assertFalse(refused.signLocalCertificate());
		assertEquals(CertificateSigningUtil.COULD_NOT_GET_XMLRPC_CERT, refused.getErrorCode());

		CertificateSigningUtil unreachable = util(StandIns.freePort(), "secret");
		assertFalse(unreachable.signLocalCertificate());
		assertEquals(CertificateSigningUtil.IO_ERROR, unreachable.getErrorCode());

		CertificateSigningUtil signer = util(csPort, "secret");
		assertTrue(signer.signLocalCertificate());
		assertEquals(CertificateSigningUtil.NO_ERROR, signer.getErrorCode());
		assertTrue(engine.validateCert(engine.getCER()));
		assertTrue(engine.getCSCert().isSelfSigned());
	}

	@Test
	public void remoteServerCertificateIsSignedThroughTheCs() throws Exception {
		CertificateSigningUtil signer = util(csPort, "secret");
		assertTrue(signer.signCertificate("127.0.0.1"));
		assertEquals(CertificateSigningUtil.NO_ERROR, signer.getErrorCode());

		XMLKeyStore keystore = XMLKeyStore.getInstance("XMLRPC");
		FileInputStream in = new FileInputStream(new File(folder.getRoot(), "servlet/" + SecurityEngine.KEY_STORE_FILE));
		keystore.load(in, SecurityEngine.KEY_STORE_PASSWORD.toCharArray());
		in.close();
		assertTrue(keystore.isCertificateEntry(SecurityEngine.CS_CERT));
		assertTrue(keystore.isCertificateEntry(SecurityEngine.XMLRPC_CERT));

		assertEquals(System.getProperty("java.home"), signer.getCSServletJavaHome());
		assertTrue(signer.useCSServletCerts("127.0.0.1"));
	}
}
