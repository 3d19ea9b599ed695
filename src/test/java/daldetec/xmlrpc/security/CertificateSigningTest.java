/*
 * Exercises CertificateSigningUtil against a certificate signing server and an XMLRPC servlet,
 * each a separate process sharing one settings file, and against short-lived HTTP servers that
 * send broken answers. It checks the error code of each failure path: an empty CSR answer, a
 * truncated CS certificate, a wrong password and an unreachable server. It also checks the success
 * paths that sign the local certificate and the servlet's, storing both certificates in the
 * servlet's keystore. The processes and the engine are made once in setUp and shared by all tests,
 * and JUnit fixes no order among them, so each test must pass whatever ran before.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

	/**
	 * Signing with this password succeeds only if it reaches the server unchanged.
	 */
	private static final String PASSWORD = "se&cr+et";

	private static int csPort;
	private static Process cs;
	private static Process servlet;
	private static SecurityEngine engine;

	@BeforeClass
	public static void setUp() throws Exception {
		File root = folder.getRoot();
		File passwords = new File(root, "passwords");
		// The password holds characters that a query string reserves
		Files.writeString(passwords.toPath(), "admin=" + PASSWORD + "\n");
		csPort = StandIns.freePort();
		int servletPort = StandIns.freePort();
		File settings = StandIns.zwsProperties(root, servletPort, false, new File(root, "servlet"));

		cs = StandIns.start(new File(root, "cs.log"), settings, csPort, "standin.CertificateSigningServer",
				String.valueOf(csPort), new File(root, "cs").getPath(), passwords.getPath());
		servlet = StandIns.start(new File(root, "servlet.log"), settings, servletPort, "standin.XMLRPCServlet");

		System.setProperty("zws_properties", settings.getPath());
		System.setProperty("XMLSecurityDir", new File(root, "local").getPath());
		// The engine is opened on the folder XMLSecurityDir names, so it sees the files that
		// signing writes there.
		engine = SecurityEngine.getInstance(new File(root, "local"));
	}

	@AfterClass
	public static void tearDown() {
		cs.destroy();
		servlet.destroy();
	}

	/**
	 * The third argument is the HTTPS flag, off here because this signing server runs over plain
	 * HTTP.
	 */
	private static CertificateSigningUtil util(int port, String password) throws Exception {
		return new CertificateSigningUtil("127.0.0.1", port, false, "admin", "tree", password.toCharArray());
	}

	/** A server on loopback that answers every request with body. */
	private static HttpServer answering(byte[] body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read out before answering, so the client's upload completes.
			exchange.getRequestBody().readAllBytes();
			// With HttpServer a length of -1 means no body follows, while 0 would announce a
			// chunked body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void brokenAnswersAreErrors() throws Exception {
		HttpServer empty = answering(new byte[0]);
		String settings = System.getProperty("zws_properties");
		try {
			// The settings now give the empty server's port as the servlet's, so the CSR request
			// gets an empty answer and fails with COULD_NOT_GET_CSR.
			System.setProperty("zws_properties", StandIns.zwsProperties(folder.newFolder(),
					empty.getAddress().getPort(), false, folder.getRoot()).getPath());
			CertificateSigningUtil signer = util(csPort, PASSWORD);
			assertFalse(signer.signCertificate("127.0.0.1"));
			assertEquals(CertificateSigningUtil.COULD_NOT_GET_CSR, signer.getErrorCode());
		} finally {
			// The settings path is restored so the other tests reach the real servlet.
			System.setProperty("zws_properties", settings);
			empty.stop(0);
		}

		// The answer ends inside the CS certificate
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// The answer holds a count of 1 and one byte, then a count of 100 followed by only 10
		// bytes, so the stream ends early and the failure is reported as IO_ERROR.
		out.writeInt(1);
		out.write('x');
		out.writeInt(100);
		out.write(new byte[10]);
		HttpServer truncated = answering(body.toByteArray());
		try {
			CertificateSigningUtil signer = util(truncated.getAddress().getPort(), PASSWORD);
			assertFalse(signer.signLocalCertificate());
			assertEquals(CertificateSigningUtil.IO_ERROR, signer.getErrorCode());
		} finally {
			truncated.stop(0);
		}
	}

	@Test
	public void localCertificateIsSignedThroughTheCs() throws Exception {
		CertificateSigningUtil refused = util(csPort, "wrong");
		assertFalse(refused.signLocalCertificate());
		// The signing server refuses the wrong password, and the failure is reported as
		// COULD_NOT_GET_XMLRPC_CERT.
		assertEquals(CertificateSigningUtil.COULD_NOT_GET_XMLRPC_CERT, refused.getErrorCode());

		// Nothing listens on a port from freePort, so the connection is refused and reported as
		// IO_ERROR.
		CertificateSigningUtil unreachable = util(StandIns.freePort(), PASSWORD);
		assertFalse(unreachable.signLocalCertificate());
		assertEquals(CertificateSigningUtil.IO_ERROR, unreachable.getErrorCode());

		CertificateSigningUtil signer = util(csPort, PASSWORD);
		assertTrue(signer.signLocalCertificate());
		assertEquals(CertificateSigningUtil.NO_ERROR, signer.getErrorCode());
		assertTrue(engine.validateCert(engine.getCER()));
		// The CS certificate the engine keeps after signing must be self-signed.
		assertTrue(engine.getCSCert().isSelfSigned());
	}

	@Test
	public void remoteServerCertificateIsSignedThroughTheCs() throws Exception {
		CertificateSigningUtil signer = util(csPort, PASSWORD);
		assertTrue(signer.signCertificate("127.0.0.1"));
		assertEquals(CertificateSigningUtil.NO_ERROR, signer.getErrorCode());

		XMLKeyStore keystore = XMLKeyStore.getInstance("XMLRPC");
		// Opens the servlet's keystore from the folder its settings name, with the engine's fixed
		// password, to see that both the CS certificate and the servlet's signed certificate were
		// stored there.
		FileInputStream in = new FileInputStream(new File(folder.getRoot(), "servlet/" + SecurityEngine.KEY_STORE_FILE));
		keystore.load(in, SecurityEngine.KEY_STORE_PASSWORD.toCharArray());
		in.close();
		assertTrue(keystore.isCertificateEntry(SecurityEngine.CS_CERT));
		assertTrue(keystore.isCertificateEntry(SecurityEngine.XMLRPC_CERT));

		// Both processes run on this JVM's java.home, so the servlet reports the same path.
		assertEquals(System.getProperty("java.home"), signer.getCSServletJavaHome());
		assertTrue(signer.useCSServletCerts("127.0.0.1"));

		CertificateSigningUtil unreachable = util(StandIns.freePort(), PASSWORD);
		// With no signing server listening, useCSServletCerts fails and reports IO_ERROR.
		assertFalse(unreachable.useCSServletCerts("127.0.0.1"));
		assertEquals(CertificateSigningUtil.IO_ERROR, unreachable.getErrorCode());
	}
}
