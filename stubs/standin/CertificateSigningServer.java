/*
 * Stand-in for the certificate signing server (CS) that
 * CertificateSigningUtil posts CSRs to. It signs them with its own
 * SecurityEngine, as the CS, after a login against a password file, and
 * answers over HTTPS when given a keystore file and its password. It
 * listens on this machine's loopback address.
 * Run: java -cp "target/classes:target/lib/*" standin.CertificateSigningServer
 *         PORT SECURITY_DIR PASSWORD_FILE [KEYSTORE KEYSTORE_PASSWORD]
 */
package standin;

import com.novell.application.zenworks.services.authentication.FileAuthenticator;
import com.novell.application.zenworks.services.utils.XMLConstants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import daldetec.xmlrpc.security.SecurityEngine;
import daldetec.xmlrpc.security.XMLCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CertificateSigningServer implements HttpHandler
{
   private SecurityEngine engine = null;
   private FileAuthenticator authenticator = null;

   public CertificateSigningServer(SecurityEngine engine, FileAuthenticator authenticator)
   {
      this.engine = engine;
      this.authenticator = authenticator;
   }

   public static void
      main(String[] args) throws Exception
   {
      SecurityEngine engine = SecurityEngine.getInstance(new File(args[1]));

      try
      {
         engine.getCSCert();
      }
      catch (GeneralSecurityException e)
      {
         // First start: this engine signs as the CS
         engine.storeCSCert(engine.getCSR());
      }

      InetSocketAddress address =
         new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
      HttpServer server = null;

      if (args.length > 4)
      {
         char[] password = args[4].toCharArray();
         KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(KeyStore.getInstance(new File(args[3]), password), password);
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(kmf.getKeyManagers(), null, null);

         HttpsServer https = HttpsServer.create(address, 0);
         https.setHttpsConfigurator(new HttpsConfigurator(context));
         server = https;
      }
      else
      {
         server = HttpServer.create(address, 0);
      }

      server.createContext(XMLConstants.CS_SERVLET_URL.substring(0, XMLConstants.CS_SERVLET_URL.indexOf('?')),
                           new CertificateSigningServer(engine, FileAuthenticator.getInstance(args[2])));
      server.start();
      System.out.println("CS stand-in on port " + server.getAddress().getPort());
   }

   public void
      handle(HttpExchange exchange) throws IOException
   {
      byte[] request = exchange.getRequestBody().readAllBytes();

      if (request.length == 4)
      {
         // A ping: the answer is this server's Java home
         answer(exchange, System.getProperty("java.home").getBytes());
         return;
      }

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      Hashtable query = parseQuery(exchange.getRequestURI().getRawQuery());
      String username = (String)query.get("username");
      String password = (String)query.get("password");

      try
      {
         if (username == null || password == null
             || !authenticator.login(username, password.toCharArray()))
            throw new GeneralSecurityException("Login refused for " + username);

         XMLCertificate csr = (XMLCertificate)CertificateFactory.getInstance("XMLRPC")
            .generateCertificate(new ByteArrayInputStream(request));

         if (!engine.signCSR(csr))
            throw new GeneralSecurityException("CSR not signed");

         byte[] cert = csr.getEncoded();
         byte[] csCert = engine.getCSCert().getEncoded();
         out.writeInt(cert.length);
         out.write(cert);
         out.writeInt(csCert.length);
         out.write(csCert);
      }
      catch (Exception e)
      {
         System.out.println(e.getMessage());
         bos.reset();
         out.writeInt(-1);
      }

      answer(exchange, bos.toByteArray());
   }

   private static void
      answer(HttpExchange exchange, byte[] body) throws IOException
   {
      exchange.sendResponseHeaders(200, body.length);
      OutputStream os = exchange.getResponseBody();
      os.write(body);
      os.close();
   }

   private static Hashtable
      parseQuery(String query)
   {
      Hashtable result = new Hashtable();

      for (String pair : query.split("&"))
      {
         int eq = pair.indexOf('=');

         if (eq > 0)
            result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }

      return result;
   }
}
