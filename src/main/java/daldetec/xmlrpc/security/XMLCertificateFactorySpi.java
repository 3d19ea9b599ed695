/*
 * Turns XML text back into XMLCertificate objects for the java.security CertificateFactory
 * framework. Input is parsed with a SAXBuilder that has external entities turned off. A root named
 * ZEN_XMLCertificateChain is read as a chain of ZEN_XMLCertificate children, and any other root as
 * a single certificate. parseCert reads the child elements that XMLCertificate writes and rebuilds
 * the key and the signature. Each failure, whether from XML, number parsing, key decoding or a
 * missing element, is rethrown as CertificateException with the message of the underlying
 * exception.
 */
package daldetec.xmlrpc.security;

import daldetec.xmlrpc.Base64;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class XMLCertificateFactorySpi extends CertificateFactorySpi {
	
	
	public Certificate engineGenerateCertificate (InputStream inStream) throws CertificateException {
		try {
			SAXBuilder builder = newBuilder ();
			Element xml = builder.build (inStream).getRootElement();
			// For a chain root only the first certificate is used; if there is none, getChild
			// returns null and parseCert fails, which is wrapped as CertificateException.
			if (xml.getName().equals ("ZEN_XMLCertificateChain"))
				xml = xml.getChild ("ZEN_XMLCertificate");
			return parseCert (xml);
		} catch (Exception x) {
			throw new CertificateException (x.getMessage());
		}
	}
	
	/**
	 * Certificates keep document order, and a chain root with no certificate children yields an
	 * empty list.
	 */
	public Collection engineGenerateCertificates (InputStream inStream) throws CertificateException {
		ArrayList list = new ArrayList ();
		try {
			SAXBuilder builder = newBuilder ();
			Element xml = builder.build (inStream).getRootElement();
			
			if (xml.getName().equals ("ZEN_XMLCertificateChain")) {
				List chain = xml.getChildren ("ZEN_XMLCertificate");
				for (int i=0; i<chain.size(); i++) {
					list.add (parseCert ((Element) chain.get (i)));
				}
			} else {
				list.add (parseCert (xml));
			}
			return list;
		} catch (Exception x) {
			throw new CertificateException (x.getMessage());
		}
	}
	
	/**
	 * CRLs are not produced; both CRL methods always throw CRLException.
	 */
	public CRL engineGenerateCRL (InputStream inStream) throws CRLException {
		throw new CRLException ("Not implemented");
	}
	
	public Collection engineGenerateCRLs (InputStream inStream) throws CRLException {
		throw new CRLException ("Not implemented");
	}
	
	/**
	 * Creates a parser that does not resolve external entities.
	 */
	private SAXBuilder newBuilder () {
		SAXBuilder builder = new SAXBuilder ();
		// Turning off external general and parameter entities keeps the parser from fetching
		// outside content named in the document.
		builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}
	
	/**
	 * Parses an XML element into an XMLCertificate object.
	 * The certificate should be formatted as the value of method getEncoded.
	 */
	private Certificate parseCert (Element xml) throws CertificateException {
		try {
			// A missing element gives null text: Long.parseLong(null) throws NumberFormatException
			// and a null key or signature throws NullPointerException, and both end as
			// CertificateException.
			String issuer = xml.getChildText ("Issuer");
			String subject = xml.getChildText ("Subject");
			String sigAlg = xml.getChildText ("SigAlgName");
			String creation = xml.getChildText ("Creation");
			long creationTime = Long.parseLong (creation);
			String expires = xml.getChildText ("Expires");
			long exp = Long.parseLong (expires);
			String keyAlg = xml.getChildText ("KeyAlgName");
			String encPublicKey = xml.getChildText ("PublicKey");
			
			KeyFactory kf = KeyFactory.getInstance (keyAlg);
			// The key bytes must be the X.509 SubjectPublicKeyInfo form written by encode, and
			// they must match the key algorithm named in KeyAlgName.
			X509EncodedKeySpec pki = new X509EncodedKeySpec (Base64.decode (encPublicKey.toCharArray()));
			PublicKey publicKey = kf.generatePublic (pki);
			
			String encSig = xml.getChildText ("Signature");
			byte[] signature = Base64.decode (encSig.toCharArray());
			
			return new XMLCertificate (issuer, subject, publicKey, exp, creationTime, sigAlg, signature);
			
		} catch (Exception x ) {
			throw new CertificateException (x.getMessage());
		}
	}
}
