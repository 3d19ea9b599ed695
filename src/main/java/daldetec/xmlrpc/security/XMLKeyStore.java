package daldetec.xmlrpc.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A very, very basic implementation of the KeyStore SPI just enough
 * to provide Certificate lookup
 */

public class XMLKeyStore {

  /**
   * Every accessor checks this flag first, so any use before load throws KeyStoreException.
   */
  private String type = null;
  private Hashtable keystore = null;
  private boolean loaded = false;

  /**
   * Instances come only from getInstance, which checks the type name.
   */
  private XMLKeyStore(String type) {
    this.type = type;
    this.keystore = new Hashtable();
  }

  /**
   * Returns the certificate associated with the given alias.
   *
   * @param alias the alias name
   * @return the certificate, or null if the given alias does not
   * exist
   * @exception KeyStoreException if the keystore has not been initialized
   *
   */

  public synchronized XMLCertificate getCertificate(String alias) throws KeyStoreException {
    if (loaded) {
      return (XMLCertificate)this.keystore.get(alias);
    }
    throw new KeyStoreException("Keystore not loaded yet");
  }

  /**
   * Returns a new keystore if the requested type is "XMLRPC",
   * the only supported type
   */

  public static XMLKeyStore getInstance(String type) throws KeyStoreException {
    // Exact, case-sensitive match; a null type throws NullPointerException.
    if (type.compareTo("XMLRPC") == 0) {
      return new XMLKeyStore(type);
    }
    throw new KeyStoreException("Requested keystore type is not available from the provider.");
  }

  /**
   * Returns true if a certificate is stored under the given alias,
   * and false otherwise.
   *
   * @exception KeyStoreException if the keystore has not been initialized
   *
   */

  public synchronized boolean isCertificateEntry(String alias) throws KeyStoreException {
    if (loaded) {
      return this.keystore.containsKey(alias);
    }
    throw new KeyStoreException("Keystore not loaded yet");
  }

  /**
   * Loads this KeyStore from the given input stream.
   *
   * @param stream the input stream from which the keystore is loaded, or
   * <code>null</code> if nothing should be loaded.
   * @param password the password compared against the one stored
   * at the start of the stream
   *
   */

  public final void load(InputStream stream,
                         char[] password)
                  throws IOException,
                         NoSuchAlgorithmException,
                         CertificateException {
    // A null stream yields an empty, usable store that can then be filled through
    // setCertificateEntry.
    if (stream == null) {
      loaded = true;
      return;
    }
    DataInputStream in = new DataInputStream(stream);
    // Requires an installed provider to register the "XMLRPC" factory, such as
    // XMLSecurityProvider; otherwise this throws CertificateException.
    CertificateFactory cf = CertificateFactory.getInstance("XMLRPC");
    // The password is checked before any entry is read. Layout: UTF password, int count, then per
    // entry UTF alias, int length, raw bytes, as written by store.
    if (in.readUTF().compareTo(new String(password)) != 0) {
      throw new IOException("Password not correct");
    }
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String alias = in.readUTF();
      byte[] buf = new byte[in.readInt()];
      in.readFully(buf);
      XMLCertificate cert = (XMLCertificate)cf.generateCertificate(new ByteArrayInputStream(buf));
      // Entries are added to the existing table without clearing it, so a repeated alias keeps the
      // last one read.
      this.keystore.put(alias, cert);
    }
    // Set only after every entry is read; a failure partway leaves earlier entries in the table
    // but the store unloaded.
    loaded = true;
    return;
  }

  /**
   * Assigns the given certificate to the given alias, replacing any
   * certificate already stored under that alias
   *
   * @param alias the alias name
   * @param cert the certificate
   *
   */

  public final void setCertificateEntry(String alias,
                                        XMLCertificate cert)
                                 throws KeyStoreException {
    if (loaded) {
      this.keystore.put(alias, cert);
    }
    else {
      throw new KeyStoreException("Keystore not loaded yet");
    }
  }

  /**
   * Stores KeyStore to the given output stream, preceded by the
   * given password
   *
   * @param stream the output stream to which this keystore is written.
   * @param password the password written at the start of the stream
   * @exception KeyStoreException if the keystore has not been
   * initialized
   *
   */

  public final void store(OutputStream stream,
                          char[] password)
                   throws KeyStoreException,
                          IOException,
                          NoSuchAlgorithmException,
                          CertificateException {
    if (loaded) {
      DataOutputStream out = new DataOutputStream(stream);
      out.writeUTF(new String(password));
      // Load reads exactly this many entries, so it must equal the number written below.
      out.writeInt(this.keystore.size());
      // Entries come out in Hashtable order, not insertion order.
      Enumeration aliases = this.keystore.keys();
      while (aliases.hasMoreElements()) {
        String alias = (String)aliases.nextElement();
        XMLCertificate cert = this.getCertificate(alias);
        out.writeUTF(alias);
        byte[] encoded = cert.getEncoded();
        out.writeInt(encoded.length);
        out.write(encoded);
      }
      loaded = true;
      return;
    }
    throw new KeyStoreException("Keystore not loaded yet");
  }
}
