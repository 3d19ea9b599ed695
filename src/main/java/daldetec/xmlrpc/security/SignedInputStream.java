/*
 * Reads one framed message from the wrapped stream during construction and then serves its bytes
 * from memory. The frame is a four-byte length, that many bytes and, with security on, a Base64
 * signature and an encoded certificate as UTF strings, which is what SignedOutputStream.flush
 * writes. With security on, the certificate must pass the engine's validation and the signature
 * must verify over the message, or construction throws. The constructor flag sets security when
 * given; otherwise it comes from the configured security state.
 */
package daldetec.xmlrpc.security;

import com.novell.application.zenworks.services.utils.ZWSConfig;

import daldetec.xmlrpc.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class SignedInputStream extends InputStream
{
   /**
    * buf holds the whole message, pos is the next byte to read, and markPos is where reset
    * returns.
    */
   private byte[] buf = new byte[0];
   private int pos = 0;
   private int markPos = 0;
   private boolean security = false;
   /**
    * Set by the two-argument constructor so init keeps the caller's flag.
    */
   private boolean overrideSecurity = false;
   private SecurityEngine se = null;
   private InputStream is = null;

   public SignedInputStream(InputStream i, boolean security)
      throws GeneralSecurityException, IOException, SignatureException
   {
      this.security = security;
      overrideSecurity = true;
      is = i;
      init();
   }

   public SignedInputStream(InputStream i) 
      throws GeneralSecurityException, IOException, SignatureException
   {
      is = i;
      init();
   }

   private void init() throws GeneralSecurityException, IOException,
                              SignatureException
   {
      DataInputStream dis = null;
      String dir = null;
      byte[] message = null;
      byte[] b64sig = null;
      String certStr = null;
      XMLCertificate cert = null;
      int message_size = 0;
      int message_pos = 0;
      int amount_read = 0;

      dis = new DataInputStream(is);

      dir = System.getProperty("XMLSecurityDir");

      if (dir != null)
      {
         se = SecurityEngine.getInstance(new File(dir));
      }

      if (!overrideSecurity)
      {
         if (ZWSConfig.getSecurityState().compareTo("true") == 0)
         {
            security = true;
         }
         else
         {
            security = false;
         }
      }

	   // Build the byte array containing the message
	   message_size = dis.readInt();

      // Negative sizes are rejected, and the buffer starts at no more than 8192 bytes, so a large
      // declared size is not allocated up front.
      if (message_size < 0)
         throw new IOException("Invalid message size: " + message_size);

      ByteArrayOutputStream bos =
         new ByteArrayOutputStream(Math.min(message_size, 8192));
      byte[] chunk = new byte[8192];

	   // An early end of stream stops the loop, leaving a message shorter than declared for the
	   // signature check to see.
	   for (message_pos = 0;
           message_pos < message_size;
           message_pos += amount_read)
      {
         amount_read = dis.read(chunk, 0,
                                Math.min(chunk.length, message_size - message_pos));

         if (amount_read == -1)
            break;

         bos.write(chunk, 0, amount_read);
      }

      message = bos.toByteArray();

      if (security)
      {
         // Convert the Base64 signature back to raw bytes
         b64sig = Base64.decode(dis.readUTF().toCharArray());

         // Read the sender's certificate
         certStr = dis.readUTF();
         
         CertificateFactory cf =
            CertificateFactory.getInstance("XMLRPC");

         // getBytes uses the platform default charset.
         cert = (XMLCertificate)
                   cf.generateCertificate(new ByteArrayInputStream(certStr.getBytes()));

         if (!se.validateCert(cert))
            throw
               new CertificateException("Invalid certificate passed from: "
                                        + cert.getSubject()
                                        + "\nCertificate signed by: "
                                        + cert.getIssuer());

         // Signature initialized with the certificate's public key
         Signature sig = se.getVerifyingSignature(cert);
   
         if (sig != null)
         {
             // Verify the signature against the message in the byte array
             sig.update(message, 0, message.length);

             if (!sig.verify(b64sig))
             {
                 throw new SignatureException("Signatures do not match..."
                                              + "data may have been tampered with.");
             }
         }
         else
             throw new SignatureException("Matching public key not found in the keystore.");
      }

      // Assigned only after every check passes.
      buf = message;
   }

   public int
      available() throws IOException
   {
      // Bytes left after pos; a 10-byte buffer at pos 4 gives 6.
      if (buf.length > 0)
         return buf.length - pos;
      else
         return 0;
   }

   /**
    * Does nothing: the wrapped stream stays open and the buffered bytes stay readable.
    */
   public void
      close() throws IOException
   {
      return;
   }

   /**
    * Decodes the unread bytes with the default charset without moving pos.
    */
   public String
      getBuffer()
   {
      try
      {
         return new String(buf, pos, available());
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /**
    * The limit is ignored, since the whole message stays in memory.
    */
   public synchronized void
      mark(int param)
   {
      markPos = pos;
   }

   public boolean
      markSupported()
   {
      return true;
   }

   public int
      read() throws IOException
   {
      if (available() > 0)
      {
         return buf[pos++] & 0xff;
      }
      else
      {
         return -1;
      }
   }

   public int
      read(byte b[]) throws IOException
   {
      return read(b, 0, b.length); 
   }

   /**
    * With 3 bytes left and len 5, all 3 are copied and 3 is returned. Once nothing is left it
    * returns -1, even for len 0.
    */
   public int
      read(byte b[], int off, int len) throws IOException
   {
      if (available() == 0)
      {
         return -1;
      }

      if (len < 0)
      {
         len = 0;
      }

      if (available() < len)
      {
         int i = available();
         System.arraycopy(buf, pos, b,off, available());
         pos = buf.length;
         return i;
      }

      System.arraycopy(buf, pos, b, off, len);
      pos += len;
      return len;
   }

   public synchronized void
      reset() throws IOException
   {
      pos = markPos;
   }

   /**
    * Clamps to the remaining bytes: with 4 left and n 10, it returns 4 and leaves pos at the end.
    */
   public long
      skip (long n) throws IOException { 
      if (available() < n) {
         int i = buf.length-pos;
         pos = buf.length;
         return i;
      } else {
         pos += (int) n;
         return n;
      }
   }
}
