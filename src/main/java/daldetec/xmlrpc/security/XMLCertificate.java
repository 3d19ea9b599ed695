/*
 * Represents a certificate as a small XML text holding issuer, subject, expiry and creation times,
 * signature algorithm name, key algorithm name and the Base64 X.509 encoding of the public key.
 * The private encode methods write these fields without the signature. sign runs that byte string
 * through a java.security Signature and stores the result, and verify rebuilds the same bytes and
 * checks them against the stored signature. getEncoded wraps the same fields plus the Base64
 * signature in an outer element, which the factory in this package parses back. Because signing
 * and verifying both depend on encode, any change to the tags or their order breaks existing
 * signatures.
 */
package daldetec.xmlrpc.security;

import daldetec.xmlrpc.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

public class XMLCertificate extends Certificate {
	
	/**
	 * Both times are milliseconds since the epoch, as returned by Date.getTime and
	 * System.currentTimeMillis, and they are printed as plain decimal numbers in the encoding.
	 */
	private long expiration;
	private long creationTime;
	private String subject;
	private String issuer;
	private PublicKey publicKey;
	private String sigAlgorithm;
	/**
	 * Stays null after the public constructor until sign runs; the factory fills it from the
	 * parsed Signature element.
	 */
	private byte[] signature;
	
	private XMLCertificate () {
		super ("XMLRPC");
	}
	
	/**
	 * @param subject	The entity being described (usually an alias)
	 * @param publicKey	The public key of the entity
	 * @param sigAlg	The algorithm used in signing the certificate.
	 * @param expiration The expiration date.
	 */
	public XMLCertificate (String issuer, String subject, PublicKey publicKey, Date expiration, String sigAlg) {
		// The creation time is taken as the current moment and no signature is attached, so sign
		// must run before the certificate can be verified.
		this (issuer, subject, publicKey, expiration.getTime (), System.currentTimeMillis (), sigAlg, null);
	}
	
	/**
	 * Rebuilds a certificate with stored times and signature, as the factory does after parsing.
	 */
	XMLCertificate (String issuer, String subject, PublicKey publicKey, long expiration, long creationTime, String sigAlg, byte[] sig) {
		super ("XMLRPC");
		this.issuer = issuer;
		this.subject = subject;
		this.sigAlgorithm = sigAlg;
		this.publicKey = publicKey;
		this.expiration = expiration;
		this.creationTime = creationTime;
		this.signature = sig;
	}
	
	public boolean compare (Certificate cert) throws CertificateEncodingException {
		// Only the unsigned encodings are compared, so two certificates with different signatures
		// still count as equal; a non-XMLCertificate argument makes the cast throw
		// ClassCastException.
		return MessageDigest.isEqual (((XMLCertificate) cert).encode() , encode() );
	}
	
	/**
	 * Returns the bytes of the encoded certificate without the signature block.
	 */
	private byte[] encode () throws CertificateEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		// A PrintWriter over a stream uses the platform default charset, so the bytes of any
		// non-ASCII issuer or subject depend on that charset.
		PrintWriter out = new PrintWriter (baos );
		encode (out);
		// Without the flush, text still buffered in the writer would not reach baos, and the
		// returned array would be short.
		out.flush ();
		return baos.toByteArray();
	}
	
	
	/**
	 * Writes the encoded certificate without the signature block.
	 */
	private void encode (PrintWriter out) throws CertificateEncodingException {
		try {
			Class ekClass = Class.forName ("java.security.spec.X509EncodedKeySpec");
			KeyFactory kf = KeyFactory.getInstance (publicKey.getAlgorithm());
			// getKeySpec converts the key into its X.509 SubjectPublicKeyInfo form, which
			// parseCert expects when it decodes the PublicKey element.
			EncodedKeySpec encodedKeySpec = (EncodedKeySpec) kf.getKeySpec (publicKey, ekClass);
			
			// Values are printed as they are, with no XML escaping; for example, issuer "ca" and
			// subject "bob" give "<Issuer>ca</Issuer><Subject>bob</Subject>" followed by the
			// remaining tags in this fixed order.
			out.print ("<Issuer>");
			out.print (issuer);
			out.print ("</Issuer>");
			
			out.print ("<Subject>");
			out.print (subject);
			out.print ("</Subject>");
			
			out.print ("<Expires>");
			out.print (expiration);
			out.print ("</Expires>");
			
			out.print ("<Creation>");
			out.print (creationTime);
			out.print ("</Creation>");
			
			out.print ("<SigAlgName>");
			out.print (sigAlgorithm);
			out.print ("</SigAlgName>");
			
			out.print ("<KeyAlgName>");
			out.print (publicKey.getAlgorithm());
			out.print ("</KeyAlgName>");
			
			out.print ("<PublicKey>");
			out.print (Base64.encode (encodedKeySpec.getEncoded()));
			out.print ("</PublicKey>");
			
		} catch (ClassNotFoundException e) {
			throw new CertificateEncodingException ("Key specification class not found.");
		} catch (InvalidKeySpecException e) {
			throw new CertificateEncodingException ("Invalid Key Specification.");
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateEncodingException ("No such algorithm as " + sigAlgorithm );
		}
	}
	
	public void sign (String sigAlgorithm, PrivateKey signingKey) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
		// The algorithm is stored before encode runs, so the new algorithm name is part of the
		// signed bytes.
		this.sigAlgorithm = sigAlgorithm;
		try {
			Signature sig = Signature.getInstance (sigAlgorithm);
			sig.initSign (signingKey);
			sig.update (encode ());
			signature = sig.sign ();
		} catch (CertificateEncodingException e) {
			throw new SignatureException (e.getMessage());
		}
	}
	
	
	public void sign (String sigAlgorithm, String issuer, PrivateKey signingKey) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
		// Re-signing is allowed only while issuer equals subject; the new issuer is set before
		// encoding, so it is covered by the signature. Once the issuer differs from the subject, a
		// second call throws.
		if (isSelfSigned()) {
			this.issuer = issuer;
			this.sigAlgorithm = sigAlgorithm;
			try {
				Signature sig = Signature.getInstance (sigAlgorithm);
				sig.initSign (signingKey);
				sig.update (encode ());
				signature = sig.sign ();
			} catch (CertificateEncodingException e) {
				throw new SignatureException (e.getMessage());
			}
		} else {
			throw new SignatureException ("Certificate is already signed by a CA");
		}
	}
	
	/**
	 * A certificate is self-signed if the subject and issuer have the same value.
	 */
	public boolean isSelfSigned() {
		// Case is ignored, so issuer "Alice" and subject "alice" count as self-signed.
		return issuer.equalsIgnoreCase (subject );
	}
	
	public boolean isExpired () {
		// The comparison is strict, so at exactly the expiration millisecond the certificate is
		// not yet expired.
		return new Date ().getTime() > expiration;
	}
	
	public Date getExpiration () {
		return new Date (expiration);
	}
	
	public Date getCreationTime () {
		return new Date (creationTime);
	}
	
	public String getAlgorithm () {
		return sigAlgorithm;
	}
	
	public String getSubject () {
		return subject;
	}
	
	public String getIssuer () {
		return issuer;
	}
	
	public PublicKey getPublicKey () {
		return publicKey;
	}
	
	public byte[] getEncoded() throws CertificateEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		PrintWriter out = new PrintWriter (baos );
		// The output is the outer element, then the same unsigned fields that sign covers, then
		// the Base64 signature.
		out.print ("<ZFS_XMLCertificate>");
		encode (out);
		out.print ("<Signature>");
		out.print (Base64.encode (signature));
		out.print ("</Signature>");
		out.print ("</ZFS_XMLCertificate>");
		out.flush ();
		return baos.toByteArray();
		
	}

	public int size () {
		try {
			return getEncoded().length;
		} catch (CertificateEncodingException x) {
			// An encoding failure is reported as size zero instead of an exception.
			return 0;
		}
	}
		
	/**
	 * Returns a printable rep of the certificate
	 */
	public String toString() {
		try {
			// The bytes are decoded with the platform default charset, matching the charset the
			// writer used.
			return new String (getEncoded());
		} catch (Exception x) {
			return "Certificate encoding exception!";
		}
	}
	
	public void verify (PublicKey key) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
		try {
			// The stored algorithm name is used, not one chosen by the caller; a mismatch ends in
			// a SignatureException rather than a false result.
			Signature sig = Signature.getInstance (sigAlgorithm);
			sig.initVerify (key);
			sig.update (encode());
			if (! sig.verify (signature)) {
				throw new SignatureException ("Signature verification failed.");
			}
		} catch (CertificateEncodingException e) {
			throw new SignatureException (e.getMessage());
		}
	}
	
	public void verify (PublicKey key, String provider) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		try {
			// Same as verify above, but the Signature implementation comes from the named
			// provider.
			Signature sig = Signature.getInstance (sigAlgorithm, provider);
			sig.initVerify (key);
			sig.update (encode());
			if (! sig.verify (signature)) {
				throw new SignatureException ("Signature verification failed.");
			}
		} catch (CertificateEncodingException e) {
			throw new SignatureException (e.getMessage());
		}
	}
	
}
