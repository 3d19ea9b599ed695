package daldetec.xmlrpc.security;

import java.security.Provider;

/**
 * Security provider registering the "NULLXML" signature and the
 * "XMLRPC" certificate factory.
 */

public class XMLSecurityProvider extends Provider {

  public XMLSecurityProvider() {
    super("XMLRPC", 1.0, "ZENworks for Servers XML provider v1.0");
    // Maps algorithm names to class names loaded by reflection; "CertificateFactory.XMLRPC" is
    // what XMLKeyStore.load requests.
    put("Signature.NULLXML", "daldetec.xmlrpc.security.XMLNullSign");
    put("CertificateFactory.XMLRPC", "daldetec.xmlrpc.security.XMLCertificateFactorySpi");
  }
}
