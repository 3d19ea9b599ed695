/*
 * Checks the frames that SignedOutputStream writes and SignedInputStream reads. A frame holds a
 * 4-byte length and the message, and with security on it also holds a Base64 signature and the
 * sender's certificate as UTF strings, laid out as in the hand-built frame below. setUp makes the
 * engine its own CS holding a certificate it signed, so signed frames pass. The reader refuses a
 * changed message with SignatureException and a certificate the CS did not sign with
 * CertificateException.
 */
package daldetec.xmlrpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import daldetec.xmlrpc.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedStreamTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static SecurityEngine engine;

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = folder.newFolder("security");
		System.setProperty("XMLSecurityDir", dir.getPath());
		// This settings file is never created, so the constructors without a security flag run
		// with security off.
		System.setProperty("zws_properties", new File(dir, "none.properties").getPath());
		// This engine signs as the CS and holds the certificate it signed
		engine = SecurityEngine.getInstance(dir);
		// The CS certificate must be stored before the signed CSR, since storeCert refuses
		// certificates no stored CS signed.
		engine.storeCSCert(engine.getCSR());
		engine.signCSR(engine.getCSR());
		engine.storeCert(engine.getCSR());
	}

	private static byte[] send(String message, boolean security) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SignedOutputStream out = new SignedOutputStream(bos, security);
		out.write(message.getBytes());
		out.close();
		return bos.toByteArray();
	}

	/**
	 * readAllBytes yields only the message, without length, signature or certificate; the flag
	 * must match the one the sender used.
	 */
	private static String receive(byte[] frame, boolean security) throws Exception {
		return new String(new SignedInputStream(new ByteArrayInputStream(frame), security).readAllBytes());
	}

	@Test
	public void messageRoundTripsSignedAndUnsigned() throws Exception {
		assertEquals("signed message", receive(send("signed message", true), true));
		assertEquals("plain message", receive(send("plain message", false), false));

		// Without a settings file security is off: the frame is the length and the message
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SignedOutputStream out = new SignedOutputStream(bos);
		out.write("abc".getBytes());
		out.close();
		// A 4-byte int length plus the 3 message bytes, with no signature or certificate.
		assertEquals(4 + 3, bos.size());
		assertEquals("abc", new String(new SignedInputStream(new ByteArrayInputStream(bos.toByteArray())).readAllBytes()));
	}

	@Test
	public void flushAndCloseWriteOneFrame() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new SignedOutputStream(bos, true).close();
		// A close with nothing written emits no frame at all.
		assertEquals(0, bos.size());

		SignedOutputStream out = new SignedOutputStream(bos, true);
		out.write("message".getBytes());
		out.flush();
		out.close();
		ByteArrayInputStream frames = new ByteArrayInputStream(bos.toByteArray());
		assertEquals("message", new String(new SignedInputStream(frames, true).readAllBytes()));
		// After flush, close adds nothing: the reader takes one frame and no bytes remain.
		assertEquals(0, frames.available());
	}

	@Test
	public void changedMessageIsRefused() throws Exception {
		byte[] frame = send("signed message", true);
		// Byte 4 is the first message byte after the length; flipping its low bit turns 's' into
		// 'r', which keeps the length but breaks the signature.
		frame[4] ^= 1;
		try {
			receive(frame, true);
			fail("a changed message was read");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void foreignCertificateIsRefused() throws Exception {
		KeyPair keys = TestCerts.newKeys();
		// The certificate names the CS as issuer but is signed by the intruder's key, while the
		// message signature matches that key, so only the certificate check can refuse the frame.
		XMLCertificate cert = TestCerts.cert("intruder", engine.getCSCert().getIssuer(), keys);
		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initSign(keys.getPrivate());
		sig.update("message".getBytes());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// 7 is the byte length of "message", followed by the signature and the certificate text,
		// in the order the reader expects.
		out.writeInt(7);
		out.write("message".getBytes());
		out.writeUTF(new String(Base64.encode(sig.sign())));
		out.writeUTF(new String(cert.getEncoded()));
		try {
			receive(bos.toByteArray(), true);
			fail("a foreign certificate was taken");
		} catch (CertificateException expected) {
		}
	}
}
