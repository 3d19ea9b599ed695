/*
 * Keeps one process-wide engine that owns a DSA key pair and an XMLRPC keystore, both kept as
 * files in the directory passed on first use. Construction puts the XML security provider first in
 * the provider list. init then loads or creates the keystore and the key pair and, when the
 * keystore has no CSR entry, stores a ten-year certificate built for the host name. checkKeyStore
 * and checkKeyPair reload a file whenever its length or modification time differs from the stored
 * size and date fields, so signing and verifying pick up edits made on disk. validateCert accepts
 * a certificate only when it matches the issuer of the stored CS certificate and verifies against
 * its key, and every certificate store rewrites the keystore file.
 */
package daldetec.xmlrpc.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SecurityEngine
{
   /**
    * Both file names are resolved inside securityDir.
    */
   public static final String KEY_PAIR_FILE = "keypair.dat";
   public static final String KEY_STORE_FILE = ".keystore";
   public static final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD";

   /**
    * These are keystore aliases, not file names: the host's CSR, the certificate
    * SignedOutputStream sends with each frame, and the CS certificate that the others are checked
    * against.
    */
   public static final String CSR_CERT = "xmlrpc.csr";
   public static final String XMLRPC_CERT = "xmlrpc.cer";
   public static final String CS_CERT = "cs.cer";

   /**
    * Created lazily by getInstance, and later calls ignore their directory argument.
    */
   private static SecurityEngine singleton = null;

   private File securityDir = null;

   private KeyPair keyPair = null;
   private XMLKeyStore keyStore = null;

   /**
    * Compared with each file's current length and lastModified, and a mismatch triggers a reload;
    * loadKeyStore updates the keystore pair after a successful load.
    */
   private long keyStoreSize = 0;
   private long keyStoreDate = 0;
   private long keyPairSize = 0;
   private long keyPairDate = 0;

   /**
    * The key pair file must hold keys of KEY_ALGORITHM, because loadKeyPair decodes them with a
    * KeyFactory of that algorithm.
    */
   private static final String SIG_ALGORITHM = "SHA1withDSA";
   private static final String KEY_ALGORITHM = "DSA";
   private static final int KEY_SIZE = 512;

   /**
    * Inserting the provider at position 1 gives it first preference in lookups by type name. A
    * false result from init becomes an exception, so getInstance never keeps an engine that failed
    * to start.
    */
   private
      SecurityEngine(File securityDir) throws GeneralSecurityException
   {
      this.securityDir = securityDir;
      Security.insertProviderAt(new XMLSecurityProvider(), 1);

      if (!init())
         throw new
            GeneralSecurityException("Unable to initalize security");
   }

   /**
    * Reloads only when the file exists and its size or date changed. A missing file keeps the
    * keystore in memory, and load errors are printed while the previous keystore stays in use,
    * because loadKeyStore swaps it only after a successful load.
    */
   private synchronized void
      checkKeyStore()
   {
      File keyStoreFile = new File(securityDir, KEY_STORE_FILE);

      if (keyStoreFile.exists())
      {
         if (keyStoreSize != keyStoreFile.length()
            ||
            keyStoreDate != keyStoreFile.lastModified())
         {
            try
            {
               loadKeyStore(keyStoreFile);
            }
            catch (CertificateException e)
            {
               System.out.println(e.getMessage());
            }
            catch (FileNotFoundException e)
            {
               System.out.println(e.getMessage());
            }
            catch (NoSuchAlgorithmException e)
            {
               System.out.println(e.getMessage());
            }
            catch (KeyStoreException e)
            {
               System.out.println(e.getMessage());
            }
            catch (IOException e)
            {
               System.out.println(e.getMessage());
            }
         }
      }
   }

   /**
    * Reloads the pair when the file exists and differs from the stored size or date. Errors are
    * printed and the current pair kept, since loadKeyPair assigns keyPair only after both keys
    * decode.
    */
   private synchronized void
      checkKeyPair()
   {
      File keyPairFile = new File(securityDir, KEY_PAIR_FILE);

      if (keyPairFile.exists())
      {
         if (keyPairSize != keyPairFile.length()
            ||
            keyPairDate != keyPairFile.lastModified())
         {
            try
            {
               loadKeyPair(keyPairFile);
            }
            catch (InvalidKeySpecException e)
            {
               System.out.println(e.getMessage());
            }
            catch (FileNotFoundException e)
            {
               System.out.println(e.getMessage());
            }
            catch (NoSuchAlgorithmException e)
            {
               System.out.println(e.getMessage());
            }
            catch (IOException e)
            {
               System.out.println(e.getMessage());
            }
         }
      }
   }

   /**
    * Builds a certificate with the host name passed for both names, valid for ten years, signed
    * with this engine's private key and stored under CSR_CERT. With no host name it returns
    * without storing anything, so the next init tries again.
    */
   private void
      createCSR
         () throws SignatureException, NoSuchAlgorithmException,
                   InvalidKeyException, KeyStoreException,
                   GeneralSecurityException, IOException
   {
      String dnsName = getDNSName();

      if (dnsName == null)
      {
         return;
      }

      // Refreshes the pair from disk first, so the certificate carries the key that is on file.
      checkKeyPair();

      Calendar cal = new GregorianCalendar();

      // Expiry is ten years from now; a certificate made in year Y expires in year Y+10.
      cal.add(Calendar.YEAR, 10);
   
      XMLCertificate cert = new
         XMLCertificate(dnsName, dnsName, keyPair.getPublic(), cal.getTime(),
                        null);

      cert.sign(SIG_ALGORITHM, keyPair.getPrivate());
      storeCSR(cert);
   }

   /**
    * The new pair exists only in memory until init calls saveKeyPair right after this.
    */
   private void
      createKeyPair() throws NoSuchAlgorithmException
   {
      KeyPairGenerator dsaKeyGenerator =
         KeyPairGenerator.getInstance(KEY_ALGORITHM);

      dsaKeyGenerator.initialize(KEY_SIZE);

      keyPair = dsaKeyGenerator.genKeyPair();
   }

   public XMLCertificate
      getCSCert() throws KeyStoreException, GeneralSecurityException
   {
      return getCER(CS_CERT);
   }

   public XMLCertificate
      getCER() throws KeyStoreException, GeneralSecurityException
   {
      return getCER(XMLRPC_CERT);
   }

   /**
    * Accepts any alias. A missing entry raises GeneralSecurityException naming the alias instead
    * of returning null.
    */
   public XMLCertificate
      getCER(String type) throws KeyStoreException, GeneralSecurityException
   {
      if (!keyStore.isCertificateEntry(type))
      {
         throw new GeneralSecurityException(type +
                                            " certificate not found in keystore");
      }
   
      return keyStore.getCertificate(type);
   }

   public XMLCertificate
      getCSR() throws KeyStoreException, GeneralSecurityException
   {
      return getCER(CSR_CERT);
   }

   /**
    * Resolves the local host, looks up every address for its IP text and keeps the host name of
    * the last one; an empty address array leaves the empty string. Any failure is printed and
    * yields null, which makes createCSR skip.
    */
   private String
      getDNSName()
   {
      String result = new String();

      try
      {
         InetAddress iaddr =
            InetAddress.getLocalHost();

         InetAddress[] iaddrs =
            InetAddress.getAllByName(iaddr.getHostAddress());

         for (int n = 0; n < iaddrs.length; n++)
         {
            result = iaddrs[n].getHostName();
         }

         return result;
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * Synchronized, so concurrent first callers create only one engine. If construction throws,
    * singleton stays null and the next call tries again.
    */
   public static synchronized SecurityEngine
      getInstance(File securityDirectory)
         throws IOException, GeneralSecurityException
   {
      if (singleton == null)
      {
         singleton = new SecurityEngine(securityDirectory);
      }

      return singleton;
   }

   /**
    * Refreshes the keystore and key pair from disk, then returns a new Signature set up for
    * signing with the private key, so no two callers share signing state.
    */
   public Signature
      getSigningSignature() throws GeneralSecurityException
   {
      Signature result = null;

      checkKeyStore();
      checkKeyPair();
      result = Signature.getInstance(SIG_ALGORITHM);
      result.initSign(keyPair.getPrivate());
      return result;
   }

   /**
    * Returns null rather than throwing when validateCert rejects the certificate, so callers must
    * check for null. Otherwise the signature verifies with the certificate's own public key.
    */
   public Signature
      getVerifyingSignature(XMLCertificate certificate)
         throws GeneralSecurityException, IOException
   {
      Signature result = null;

      checkKeyStore();

      if (validateCert(certificate))
      {
         result = Signature.getInstance(SIG_ALGORITHM);
         result.initVerify(certificate.getPublicKey());
      }

      return result;
   }

   /**
    * The order matters: the keystore loads first so the CSR check can query it, and the key pair
    * exists before createCSR uses it. Any failure is printed and gives false, which the
    * constructor turns into an exception.
    */
   private synchronized boolean
      init()
   {
      File keyStoreFile = new File(securityDir, KEY_STORE_FILE);
      File keyPairFile = new File(securityDir, KEY_PAIR_FILE);

      try
      {
         loadKeyStore(keyStoreFile);

	      // First run: with no key pair file, a pair is generated and written at once.
	      if (!keyPairFile.exists())
         {
            createKeyPair();
            saveKeyPair();
         }
         else
         {
            loadKeyPair(keyPairFile);
         }

         // Only the CSR is created here; the XMLRPC and CS certificates come later through the
         // store methods.
         if (!keyStore.isCertificateEntry(CSR_CERT))
         {
            createCSR();
            saveKeyStore();
         }

         return true;
      }
      catch (CertificateException e)
      {
         System.out.println(e.getMessage());
      }
      catch (FileNotFoundException e)
      {
         System.out.println(e.getMessage());
      }
      catch (NoSuchAlgorithmException e)
      {
         System.out.println(e.getMessage());
      }
      catch (InvalidKeyException e)
      {
         System.out.println(e.getMessage());
      }
      catch (SignatureException e)
      {
         System.out.println(e.getMessage());
      }
      catch (KeyStoreException e)
      {
         System.out.println(e.getMessage());
      }
      catch (InvalidKeySpecException e)
      {
         System.out.println(e.getMessage());
      }
      catch (GeneralSecurityException e)
      {
         System.out.println(e.getMessage());
      }
      catch (IOException e)
      {
         System.out.println(e.getMessage());
      }

      return false;
   }

   /**
    * Deletes both files and reruns init, which gives a new key pair and an empty keystore with a
    * fresh CSR. The delete results are ignored, so if a file survives, init loads it again.
    */
   public synchronized boolean
      reinit()
   {
      File keyStoreFile = new File(securityDir, KEY_STORE_FILE);
      File keyPairFile = new File(securityDir, KEY_PAIR_FILE);

      keyStoreFile.delete();
      keyPairFile.delete();

      return init();
   }

   /**
    * Reads the layout saveKeyPair writes: public length, private length, then the X.509 public key
    * bytes and the PKCS#8 private key bytes. readFully throws EOFException if the file is shorter
    * than the lengths claim.
    */
   private synchronized void
      loadKeyPair(File file) throws InvalidKeySpecException,
                                    FileNotFoundException,
                                    IOException, NoSuchAlgorithmException
   {
   	if (file.exists())
      {
         DataInputStream dis = null;
      	try
         {
            dis = new DataInputStream(new FileInputStream(file));
            int pubLen = dis.readInt();
            int privLen = dis.readInt();
            byte[] pubEnc = new byte[pubLen];
            byte[] privEnc = new byte[privLen];
            dis.readFully(pubEnc);
            dis.readFully(privEnc);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubEnc);
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privEnc);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
            PrivateKey privKey = keyFactory.generatePrivate(privKeySpec);
            keyPair = new KeyPair(pubKey, privKey);
         } finally { try { dis.close(); } catch (Exception e) {} }
      }
   }
   
   /**
    * Forces a reload from disk whatever the size and date say. Errors are printed and the current
    * keystore kept.
    */
   public void loadKeyStore()
   {
      File keyStoreFile = new File(securityDir, KEY_STORE_FILE);
      try
      {
         loadKeyStore(keyStoreFile);
      } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
         System.out.println(e.getMessage());
      }
   }

   private synchronized void
      loadKeyStore(File file) throws KeyStoreException, CertificateException,
                                     FileNotFoundException, IOException,
                                     NoSuchAlgorithmException
   {
      // The keystore in use is replaced only once the new one has loaded
      XMLKeyStore newKeyStore = XMLKeyStore.getInstance("XMLRPC");
	   // A missing or zero-length file gives an empty keystore and leaves the stored size and date
	   // unchanged.
	   if (file.exists() && file.length() > 0)
      {
     	   FileInputStream fis = new FileInputStream(file);
         newKeyStore.load(fis, KEY_STORE_PASSWORD.toCharArray());
         // Recorded only after load succeeds, so checkKeyStore tries again on a file that failed
         // to load.
         keyStoreSize = file.length();
         keyStoreDate = file.lastModified();
         fis.close();
      }
      else
      {
	      // Start with an empty keystore
	      newKeyStore.load(null, null);
      }
      keyStore = newKeyStore;
   }

   /**
    * Goes through storeCert, so an expired certificate is refused and the keystore file is
    * rewritten.
    */
   private void
      storeCSR(XMLCertificate csCert)
         throws KeyStoreException, InvalidKeyException, SignatureException,
                NoSuchAlgorithmException, GeneralSecurityException,
                IOException
   {
   	storeCert(csCert, CSR_CERT);
   }

   /**
    * Writes the layout loadKeyPair reads, both lengths first and then the public and private
    * bytes, creating missing parent directories and overwriting any existing file.
    */
   private synchronized void
      saveKeyPair() throws IOException
   {
      byte[] priv = keyPair.getPrivate().getEncoded();
      byte[] pub = keyPair.getPublic().getEncoded();
      File file = new File(securityDir, KEY_PAIR_FILE);

      if (!file.getParentFile().exists())
      {
         file.getParentFile().mkdirs();
      }
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
      dos.writeInt(pub.length);
      dos.writeInt(priv.length);
      dos.write(pub);
      dos.write(priv);
      dos.close();
   }

   /**
    * Overwrites the file with the whole in-memory keystore. The size and date fields are not
    * updated, so the next checkKeyStore sees a change and reloads what was just written.
    */
   private synchronized void
      saveKeyStore() throws CertificateException, KeyStoreException,
                            IOException, NoSuchAlgorithmException
   {
   	File file = new File(securityDir, KEY_STORE_FILE);
      FileOutputStream fos = new FileOutputStream(file);

      keyStore.store(fos, KEY_STORE_PASSWORD.toCharArray());
      fos.flush();
      fos.close();
   }

   /**
    * Signs only a certificate that is self-signed and not expired, using this engine's private key
    * and the CS certificate's issuer name, and returns false otherwise. A missing CS entry shows
    * up as an exception from getCSCert, not as a false result.
    */
   public boolean
      signCSR(XMLCertificate csrCert)
         throws KeyStoreException, InvalidKeyException, SignatureException,
                NoSuchAlgorithmException, GeneralSecurityException
   {
      if (csrCert.isSelfSigned() && !csrCert.isExpired())
      {
         checkKeyPair();

         PrivateKey key = keyPair.getPrivate();

         XMLCertificate csCert = getCSCert();

         if (csCert != null)
         {
		      csrCert.sign(SIG_ALGORITHM, csCert.getIssuer(), key);
            return true;
         }
      }

      return false;
   }

   /**
    * The CS certificate can be stored once; a second call throws, and only reinit clears it.
    */
   public void
      storeCSCert(XMLCertificate csCert)
         throws KeyStoreException, InvalidKeyException, SignatureException,
                NoSuchAlgorithmException, IOException, CertificateException
   {
      if (keyStore.isCertificateEntry(CS_CERT))
      {
         throw new CertificateException("CS certificate already exists in keystore");
      }
   	storeCert(csCert, CS_CERT);
   }

   /**
    * Takes the XMLRPC certificate once. With a CS certificate present it must pass validateCert;
    * without one it is stored as long as it is not self-signed. Every other case, expiry included,
    * ends in the same exception.
    */
   public void
      storeCert(XMLCertificate xmlrpcCert)
         throws KeyStoreException, InvalidKeyException, SignatureException,
                NoSuchAlgorithmException, IOException, CertificateException
   {
      if (keyStore.isCertificateEntry(XMLRPC_CERT))
      {
         throw new CertificateException("XMLRPC certificate already exists in keystore");
      }

      if (!xmlrpcCert.isExpired())
      {
          if (keyStore.isCertificateEntry(CS_CERT))
          {
              if (validateCert(xmlrpcCert))
              {
                  storeCert(xmlrpcCert, XMLRPC_CERT);
                  return;
              }
          }
          else if (!xmlrpcCert.isSelfSigned())
          {
              storeCert(xmlrpcCert, XMLRPC_CERT);
              return;
          }
      }

      throw new CertificateException("Certificate is not signed correctly");
   }

   /**
    * Overwrites any entry under the alias and saves the whole keystore at once.
    */
   private void
      storeCert(XMLCertificate xmlrpcCert, String type)
         throws KeyStoreException, InvalidKeyException, SignatureException,
                NoSuchAlgorithmException, IOException, CertificateException
   {
      if (!xmlrpcCert.isExpired())
      {
         keyStore.setCertificateEntry(type, xmlrpcCert);
         saveKeyStore();
      }
      else
      {
         throw new CertificateException("Certificate dates are not valid");
      }
   }

   /**
    * True only when a CS certificate is stored, the certificate has not expired, its issuer equals
    * the CS issuer and verify succeeds with the CS public key. With no CS certificate, every
    * certificate is rejected; the exceptions caught here are printed and yield false.
    */
   public boolean
      validateCert(XMLCertificate cert)
   {
      try
      {
         XMLCertificate cs = keyStore.getCertificate(CS_CERT);
   
         if (cert.isExpired())
            return false;
   
         if (cs != null)
         {
            // This is the same issuer name signCSR puts on the certificates it signs.
            if (cert.getIssuer().compareTo(cs.getIssuer()) != 0)
               return false;
   
            cert.verify(cs.getPublicKey());
            return true;
         }
      }
      catch (KeyStoreException e)
      {
         System.out.println(e.getMessage());
      }
      catch (InvalidKeyException e)
      {
         System.out.println(e.getMessage());
      }
      catch (SignatureException e)
      {
         System.out.println(e.getMessage());
      }
      catch (NoSuchAlgorithmException e)
      {
         System.out.println(e.getMessage());
      }

      return false;
   }

   /**
    * Returns the in-memory key without checking the file for changes.
    */
   public PublicKey
       getPublicKey() { return keyPair.getPublic(); }
}
