package daldetec.xmlrpc.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.apache.xmlrpc.XmlRpcServer;

/**
 * XML-RPC web server that reads each request through a SignedInputStream
 * and writes each answer through a SignedOutputStream. It listens as soon
 * as it is made; port 0 takes a free port.
 */
public class SignedWebServer extends WebServer
{
   public SignedWebServer(int port)
   {
      this(port, null);
   }

   public SignedWebServer(int port, InetAddress address)
   {
      super(port, address, new SignedXmlRpcServer());
      // Started here, so the socket is bound and getLocalPort answers right after construction.
      start();
   }

   public int
      getLocalPort()
   {
      // The port actually bound, which differs from the one given when that was 0.
      return serverSocket.getLocalPort();
   }

   private static class SignedXmlRpcServer extends XmlRpcServer
   {
      public byte[]
         execute(InputStream is, String user, String password)
      {
         byte[] answer = null;

         try
         {
            // The request is checked as it is read; what passes goes on to the usual parsing and
            // dispatch.
            answer = super.execute(new SignedInputStream(is), user, password);
         }
         catch (Exception e)
         {
            // The request failed its checks and is not dispatched: the
            // caller gets a fault that says why
            answer = new XmlRpcResponseProcessor().encodeException(e, "UTF8");
         }

         // Faults are signed as well, so the client reads every answer the same way.
         try
         {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            SignedOutputStream out = new SignedOutputStream(bos);
            out.write(answer);
            out.close();
            return bos.toByteArray();
         }
         catch (Exception e)
         {
            // Signing failures come out unchecked, since this execute declares no exception.
            throw new IllegalStateException(e.getMessage());
         }
      }
   }
}
