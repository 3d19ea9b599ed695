/*
 * Runs getSSLCert against a TLS server on loopback, then checks that ZenKeystoreUtils adds the
 * read chain to a keystore file, lists its subject fields and version, and removes it by name. A
 * server thread records whether the client closed its socket after the handshake. A second
 * getSSLCert, to a port with no listener, must return null.
 */
package com.novell.application.zenworks.services.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIns;

public class ZenKeystoreUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void serverCertificateIsReadAddedListedAndRemoved() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(new FileInputStream(StandIns.tlsKeystore(folder.getRoot(), "changeit")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 on loopback gives a free port, with a backlog of one since a single connection is
		// expected.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		AtomicBoolean closed = new AtomicBoolean();
		Thread serving = new Thread(() -> {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				socket.setSoTimeout(5000);
				socket.startHandshake();
				// read returns -1 only when the client closes its side; a timeout or error leaves
				// the flag false and fails the later assertion.
				closed.set(socket.getInputStream().read() == -1);
			} catch (Exception e) {
			}
		});
		serving.setDaemon(true);
		serving.start();

		X509Certificate[] chain;
		try {
			chain = ZenKeystoreUtils.getSSLCert(InetAddress.getLoopbackAddress(), server.getLocalPort());
		} finally {
			// Closing the listening socket in finally stops it even if getSSLCert throws; the
			// already accepted connection is not affected.
			server.close();
		}
		assertNotNull(chain);
		// Waits up to ten seconds for the server thread, so the flag is final before it is
		// checked.
		serving.join(10000);
		assertTrue("the socket was left open", closed.get());

		File path = new File(folder.getRoot(), "store/zen.keystore");
		// The store folder is never created by the test; reopening the path in a fresh instance
		// shows that addCert saved the chain to the file.
		ZenKeystoreUtils keystore = new ZenKeystoreUtils(path, password);
		assertFalse(keystore.containsCert(chain));
		keystore.addCert(chain);
		assertTrue(new ZenKeystoreUtils(path, password).containsCert("localhost"));
		String list = keystore.certList();
		// Each listed field is the Res label followed by its value, such as the common name
		// localhost of the test certificate.
		assertTrue(list, list.contains(new Res().getString("COMMON_NAME") + "localhost"));
		assertTrue(list, list.contains(new Res().getString("ORG_UNIT") + "Test"));
		assertTrue(list, list.contains(new Res().getString("VERSION") + "3\n"));

		keystore.certRemove("localhost");
		assertFalse(new ZenKeystoreUtils(path, password).containsCert(chain));
		// With no listener on the port, getSSLCert answers null instead of throwing.
		assertNull(ZenKeystoreUtils.getSSLCert(InetAddress.getLoopbackAddress(), StandIns.freePort()));
	}
}
