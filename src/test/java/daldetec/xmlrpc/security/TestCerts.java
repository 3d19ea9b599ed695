package daldetec.xmlrpc.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * Key pairs and certificates for the tests, made as SecurityEngine makes its own.
 */
public class TestCerts {

	public static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(512);
		return generator.genKeyPair();
	}

	/** A certificate of the keys' public key, signed by their private key under the issuer's name. */
	public static XMLCertificate cert(String subject, String issuer, KeyPair keys) throws Exception {
		// Subject is passed for both names and the certificate expires 60000 ms, one minute, from
		// now.
		XMLCertificate cert = new XMLCertificate(subject, subject, keys.getPublic(),
				new Date(System.currentTimeMillis() + 60000), null);
		// The same key pair signs, so the issuer name is only a label and the certificate verifies
		// with keys.getPublic().
		cert.sign("SHA1withDSA", issuer, keys.getPrivate());
		return cert;
	}
}
