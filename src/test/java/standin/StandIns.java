package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-ins in JVMs of their own, each with its own SecurityEngine, and makes the
 * files the tests need.
 */
public class StandIns {

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Writes a settings file for ZWSConfig. */
	public static File zwsProperties(File dir, int port, boolean security, File securityDir) throws IOException {
		File file = new File(dir, "zws.properties");
		Files.writeString(file.toPath(), "port=" + port + "\nsecurity=" + security
				+ "\nXMLSecurityDir=" + securityDir.getPath() + "\n");
		return file;
	}

	/** Starts a stand-in's main with the given settings file and waits until it listens on port. */
	public static Process start(File log, File zwsProperties, int port, String main, String... args)
			throws Exception {
		// The child runs the same Java and class path as the tests and gets its settings file as a
		// system property.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dzws_properties=" + zwsProperties.getPath(), main));
		command.addAll(Arrays.asList(args));
		// Output and errors go to one log, which the failure message quotes.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Up to 300 tries 100 ms apart, about 30 seconds, stopping early if the process exits.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return process;
			} catch (IOException e) {
				if (!process.isAlive()) {
					break;
				}
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IllegalStateException(main + " did not start: " + Files.readString(log.toPath()));
	}

	/** Makes a PKCS12 keystore for a TLS server on localhost with keytool. */
	public static File tlsKeystore(File dir, String password) throws Exception {
		File keystore = new File(dir, "tls.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost, OU=Test", "-ext", "san=dns:localhost,ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", password).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		return keystore;
	}
}
