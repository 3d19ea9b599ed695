/*
 * Sends XML-RPC calls over HTTP, passing each request body through a SignedOutputStream and
 * reading each answer through a SignedInputStream. The public class wraps an Apache XmlRpcClient
 * built on a private transport that is also its own factory, so the client always gets back that
 * one transport and its URL. execute turns Apache faults into the library's XmlRpcException,
 * keeping the code.
 */
package daldetec.xmlrpc.security;

import daldetec.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcTransport;
import org.apache.xmlrpc.XmlRpcTransportFactory;

/**
 * XML-RPC client whose requests go out through a SignedOutputStream and
 * whose answers are read through a SignedInputStream.
 */
public class SignedXmlRpcClient
{
   private XmlRpcClient client = null;

   public SignedXmlRpcClient(URL url)
   {
      // The transport carries its own copy of the URL, so the client and the transport always
      // target the same server.
      client = new XmlRpcClient(url, new SignedTransport(url));
   }

   public SignedXmlRpcClient(String url) throws MalformedURLException
   {
      this(new URL(url));
   }

   public Object
      execute(String method, Vector params) throws XmlRpcException, IOException
   {
      try
      {
         // An IOException from the connection passes through unchanged; only Apache's
         // XmlRpcException is converted.
         return client.execute(method, params);
      }
      catch (org.apache.xmlrpc.XmlRpcException e)
      {
         // A fault answer, or an answer that failed its checks
         throw new XmlRpcException(e.code, e.getMessage());
      }
   }

   private static class SignedTransport
      implements XmlRpcTransport, XmlRpcTransportFactory
   {
      private URL url = null;

      SignedTransport(URL url)
      {
         this.url = url;
      }

      public InputStream
         sendXmlRpc(byte[] request) throws IOException, XmlRpcClientException
      {
         URLConnection con = url.openConnection();
         // Output must be enabled before getOutputStream is called, and caching is off so each
         // call reaches the server.
         con.setDoOutput(true);
         con.setUseCaches(false);
         con.setRequestProperty("Content-Type", "text/xml");

         try
         {
            // The signed stream is closed before getInputStream is asked for, so the whole signed
            // request is sent before the answer is read.
            SignedOutputStream out = new SignedOutputStream(con.getOutputStream());
            out.write(request);
            out.close();

            return new SignedInputStream(con.getInputStream());
         }
         catch (GeneralSecurityException e)
         {
            // Signing failures are wrapped so they fit sendXmlRpc's declared exceptions, and the
            // cause is kept.
            throw new XmlRpcClientException(e.getMessage(), e);
         }
      }

      public void
         endClientRequest()
      {
      }

      public XmlRpcTransport
         createTransport()
      {
         // Returning itself means every transport the client asks for shares this URL.
         return this;
      }

      /**
       * Properties are ignored, and the Content-Type is fixed in sendXmlRpc.
       */
      public void
         setProperty(String name, Object value)
      {
      }
   }
}
