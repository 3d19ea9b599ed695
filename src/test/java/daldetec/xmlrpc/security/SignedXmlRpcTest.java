/*
 * Runs a SignedWebServer on the loopback address with an Echo handler and calls it through
 * SignedXmlRpcClient. The security directory and the settings file reach both sides through system
 * properties, and each test writes that file before its calls. One test checks calls with security
 * on, with security off, and to an unknown method. The other checks that a caller whose
 * certificate another CS signed is refused before the handler runs.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daldetec.xmlrpc.XmlRpcException;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedXmlRpcTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File settings;
	private static SecurityEngine engine;
	private static SignedWebServer server;
	private static SignedXmlRpcClient client;
	/**
	 * Shared with the server; its called flag shows whether a request reached the handler.
	 */
	private static Echo handler = new Echo();

	public static class Echo {
		public boolean called = false;

		public String echo(String text) {
			called = true;
			return text;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = folder.newFolder("security");
		settings = new File(folder.getRoot(), "zws.properties");
		System.setProperty("XMLSecurityDir", dir.getPath());
		System.setProperty("zws_properties", settings.getPath());
		engine = SecurityEngine.getInstance(dir);
		// Port 0 lets the system pick a free port, and getLocalPort gives it for the client URL.
		server = new SignedWebServer(0, InetAddress.getLoopbackAddress());
		server.addHandler("Echo", handler);
		client = new SignedXmlRpcClient("http://127.0.0.1:" + server.getLocalPort() + "/RPC2");
	}

	@AfterClass
	public static void tearDown() {
		server.shutdown();
	}

	private static Object call(String method, String text) throws Exception {
		Vector params = new Vector();
		params.addElement(text);
		return client.execute(method, params);
	}

	@Test
	public void callsAreAnsweredWithAndWithoutSecurity() throws Exception {
		// The engine becomes its own CS, and its signed CSR becomes the XMLRPC certificate.
		engine.reinit();
		engine.storeCSCert(engine.getCSR());
		engine.signCSR(engine.getCSR());
		engine.storeCert(engine.getCSR());

		Files.writeString(settings.toPath(), "security=true\n");
		assertEquals("signed", call("Echo.echo", "signed"));
		Files.writeString(settings.toPath(), "security=false\n");
		assertEquals("plain", call("Echo.echo", "plain"));
		try {
			// An unknown method on a registered handler reaches the client as XmlRpcException.
			call("Echo.missing", "text");
			fail("a missing method answered");
		} catch (XmlRpcException expected) {
		}
	}

	@Test
	public void callerWithCertificateOfAnotherCsIsRefused() throws Exception {
		XMLCertificate csCert = TestCerts.cert("CS-A", "CS-A", TestCerts.newKeys());

		engine.reinit();
		XMLCertificate own = engine.getCSR();
		own.sign("SHA1withDSA", "CS-B", TestCerts.newKeys().getPrivate());
		// The order matters: storeCert runs while no CS certificate is held, since with CS-A
		// stored a certificate signed by another key would be refused.
		engine.storeCert(own);
		engine.storeCSCert(csCert);

		Files.writeString(settings.toPath(), "security=true\n");
		handler.called = false;
		try {
			call("Echo.echo", "refused");
			fail("a certificate of another CS was taken");
		} catch (XmlRpcException expected) {
		}
		// The handler never ran, and the stored certificate still names CS-B as its issuer.
		assertFalse(handler.called);
		assertTrue(engine.getCER().getIssuer().equals("CS-B"));
	}
}
