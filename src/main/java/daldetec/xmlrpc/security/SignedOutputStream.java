/*
 * Collects written bytes in memory and writes them out at each flush as one frame. A frame is a
 * four-byte length, the bytes and, with security on, a Base64 signature and this host's
 * certificate as UTF strings, the layout SignedInputStream reads. The signature is updated on
 * every write and signed at flush, and sign resets it, so each frame is signed over its own bytes
 * only. close flushes the pending frame before closing the wrapped stream.
 */
package daldetec.xmlrpc.security;

import com.novell.application.zenworks.services.utils.ZWSConfig;

import daldetec.xmlrpc.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;

public class SignedOutputStream extends OutputStream
{
   private Signature signature = null;
   private SecurityEngine se = null;
   private OutputStream os = null;
   private byte[] buf = null;
   private boolean security = false;
   /**
    * Set by the two-argument constructor so init keeps the caller's flag.
    */
   private boolean overrideSecurity = false;

   public SignedOutputStream(OutputStream o, boolean security)
      throws GeneralSecurityException, IOException
   {
      this.security = security;
      overrideSecurity = true;
      os = o;
      init();
   }

   public SignedOutputStream(OutputStream o)
      throws GeneralSecurityException, IOException
   {
      os = o;
      init();
   }

   private void init() throws GeneralSecurityException, IOException
   {
      String dir = System.getProperty("XMLSecurityDir");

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

      if (security)
      {
         // One signing object is taken here and reused for every frame.
         signature = se.getSigningSignature();
      }
   }

   public void
      close() throws IOException
   {
      flush();
      os.close();
   }

   public void
      flush() throws IOException
   {
      // Each flush frames the bytes written since the last one, if any
      if (buf == null)
         return;

	   // The length goes first so the reader knows how many message bytes to take before the
	   // optional signature strings.
	   DataOutputStream dos = new DataOutputStream(os);
	   // Write out the message byte array length
      dos.writeInt(buf.length);
	   // Write out the message byte array
	   dos.write(buf, 0, buf.length);
      
      // Security failures are rethrown as IOException carrying only the original message.
      if (security)
      {
         try
         {
            // Write the digital signature
            byte[] sigbytes = signature.sign();
            dos.writeUTF(new String(Base64.encode(sigbytes)));
            // Write out the certificate
            dos.writeUTF(new String(se.getCER().getEncoded()));
         }
         catch (SignatureException e)
         {
            throw new IOException(e.getMessage());
         }
         catch (KeyStoreException e)
         {
            throw new IOException(e.getMessage());
         }
         catch (CertificateEncodingException e)
         {
            throw new IOException(e.getMessage());
         }
         catch (GeneralSecurityException e)
         {
            throw new IOException(e.getMessage());
         }
      }

      // Clearing buf ends the frame, so a flush with nothing written since then sends nothing.
      buf = null;
      dos.flush();
   }

   /**
    * Each write copies the old buffer into a new array with the new bytes appended. The same bytes
    * feed the signature in write order, so it matches the framed bytes.
    */
   public void
      write(byte[] b, int off, int len) throws IOException
   {
      int i = 0;
      byte[] p = null;

      if (buf != null)
      {
         p = new byte[buf.length + len];

         for (i = 0; i < buf.length; i++)
         {
            p[i] = buf[i];
         }

         for (i = 0; i < len; i++)
         {
            p[buf.length + i] = b[off + i];
         }
      }
      else
      {
         p = new byte[len];

         for (i = 0; i < len; i++)
         {
            p[i] = b[off + i];
         }
      }

      buf = p;

      if (security)
      {
         try
         {
            signature.update(b, off, len);
         }
         catch (SignatureException e)
         {
            throw new IOException(e.getMessage());
         }
      }
   }

   public void
      write(int b) throws IOException
   {
      byte[] temp = new byte[1];
      // Keeps only the low eight bits of b.
      temp[0] = (byte)b;
      write(temp, 0, temp.length);
   }

   public void
      write(byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }
}
