/*
 * Runs the example EchoService on loopback against an XMLRPC servlet process and checks its whole
 * life: registration through addXMDF with the method and port, a signed echo call, and a
 * keep-alive the servlet accepts. After shutdown it checks deregistration, a refused keep-alive
 * and serviceID back at -1. Another test points the settings at a port with no servlet and checks
 * that shutdown still stops the web server. Both set the ZWS_PROPERTY_KEY system property, so
 * ZWSConfig reads the file written by StandIns.zwsProperties.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daldetec.xmlrpc.security.SignedWebServer;
import daldetec.xmlrpc.security.SignedXmlRpcClient;

import example.EchoService;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIns;

public class XMLWorkerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The example's service, listening on loopback only as tests do. */
	public static class LoopbackEchoService extends EchoService {
		/**
		 * Binds to loopback only. The port is read back from the socket because SignedWebServer
		 * takes a free port when given 0, and both the registration and the test's clients use
		 * this field.
		 */
		protected void setWebServer() {
			ws = new SignedWebServer(port, InetAddress.getLoopbackAddress());
			port = ws.getLocalPort();
		}
	}

	private static String awaitLog(File log, String text) throws Exception {
		// Polls the log for up to twenty seconds, 200 tries of 100 ms, and returns its text either
		// way, so a failing assertion shows what was logged.
		for (int i = 0; i < 200 && !Files.readString(log.toPath()).contains(text); i++) {
			Thread.sleep(100);
		}
		return Files.readString(log.toPath());
	}

	@Test
	public void shutdownStopsTheServerWhenDeregistrationFails() throws Exception {
		File root = folder.newFolder();
		// No XMLRPC servlet listens on the settings' port
		System.setProperty(XMLConstants.ZWS_PROPERTY_KEY,
				StandIns.zwsProperties(root, StandIns.freePort(), false, new File(root, "security")).getPath());
		EchoService worker = new LoopbackEchoService();
		worker.init(new String[] {"echo"}, null, 0);
		worker.shutdown();
		// Tries for up to ten seconds: a refused connection means the server has stopped, while a
		// connection that succeeds is closed and tried again.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), worker.port).close();
			} catch (ConnectException e) {
				return;
			}
			Thread.sleep(100);
		}
		fail("the web server still listens");
	}

	@Test
	public void workerRegistersAnswersAndDeregisters() throws Exception {
		File root = folder.getRoot();
		File log = new File(root, "servlet.log");
		int servletPort = StandIns.freePort();
		File settings = StandIns.zwsProperties(root, servletPort, false, new File(root, "security"));
		Process servlet = StandIns.start(log, settings, servletPort, "standin.XMLRPCServlet");
		try {
			System.setProperty(XMLConstants.ZWS_PROPERTY_KEY, settings.getPath());
			EchoService worker = new LoopbackEchoService();
			worker.init(new String[] {"echo"}, null, 0);
			// Waits up to twenty seconds for registration to set serviceID.
			for (int i = 0; i < 200 && worker.serviceID == -1; i++) {
				Thread.sleep(100);
			}
			String registered = awaitLog(log, "addXMDF");
			assertTrue(registered, registered.contains("<name>echo</name>"));
			assertTrue(registered, registered.contains("<port>" + worker.port + "</port>"));

			Vector params = new Vector();
			params.addElement("hello");
			assertEquals("hello", new SignedXmlRpcClient("http://127.0.0.1:" + worker.port + "/")
					.execute("EchoService.echo", params));
			SignedXmlRpcClient servletClient = new SignedXmlRpcClient("http://127.0.0.1:" + servletPort
					+ XMLConstants.SERVLET_URL);
			Vector keepAlive = new Vector();
			keepAlive.addElement("EchoService");
			keepAlive.addElement(String.valueOf(worker.serviceID));
			// The keep-alive carries the service name and its ID as a string; the servlet answers
			// TRUE for a registered pair.
			assertEquals(Boolean.TRUE, servletClient.execute("XMLRPCServlet.setKeepAlive", keepAlive));

			worker.shutdown();
			assertTrue(awaitLog(log, "removeXMDF").contains("removeXMDF EchoService: true"));
			// The same keep-alive after deregistration answers FALSE, showing the servlet dropped
			// the ID.
			assertEquals(Boolean.FALSE, servletClient.execute("XMLRPCServlet.setKeepAlive", keepAlive));
			assertEquals(-1, worker.serviceID);
		} finally {
			// The servlet process is destroyed even when an assertion fails, so it does not
			// outlive the test.
			servlet.destroy();
		}
	}
}
