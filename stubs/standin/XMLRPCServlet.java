/*
 * Stand-in for the XMLRPC servlet that XMLWorker registers with and
 * CertificateSigningUtil manages: a SignedWebServer on ZWSConfig's port,
 * on this machine's loopback address, with the handler "XMLRPCServlet".
 * Run: java -cp "target/classes:target/lib/*" standin.XMLRPCServlet
 */
package standin;

import com.novell.application.zenworks.services.utils.Service;
import com.novell.application.zenworks.services.utils.ServiceObj;
import com.novell.application.zenworks.services.utils.XMLConstants;
import com.novell.application.zenworks.services.utils.XMLUtils;
import com.novell.application.zenworks.services.utils.ZWSConfig;

import daldetec.xmlrpc.security.SecurityEngine;
import daldetec.xmlrpc.security.SignedWebServer;
import daldetec.xmlrpc.security.XMLCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Hashtable;

public class XMLRPCServlet
{
   private SecurityEngine engine = null;
   private Hashtable services = new Hashtable();
   private long lastID = 0;

   public XMLRPCServlet(SecurityEngine engine)
   {
      this.engine = engine;
   }

   public static void
      main(String[] args) throws Exception
   {
      String securityDir = ZWSConfig.getSecurityDir();
      System.setProperty(XMLConstants.XMLSECURITYDIR, securityDir);

      SecurityEngine engine = SecurityEngine.getInstance(new File(securityDir));
      SignedWebServer ws =
         new SignedWebServer(Integer.parseInt(ZWSConfig.getZWSPort()),
                             InetAddress.getLoopbackAddress());

      ws.addHandler("XMLRPCServlet", new XMLRPCServlet(engine));
      System.out.println("XMLRPC servlet stand-in on port " + ws.getLocalPort());
   }

   public byte[]
      getCSR() throws Exception
   {
      return engine.getCSR().getEncoded();
   }

   public boolean
      storeCert(byte[] cert, String source) throws Exception
   {
      if (source.equals(XMLConstants.CSCERT))
         engine.storeCSCert(readCert(cert));
      else if (source.equals(XMLConstants.XMLCERT))
         engine.storeCert(readCert(cert));
      else
         throw new CertificateException("Unknown certificate source: " + source);

      return true;
   }

   public boolean
      validateCerts(byte[] cs, byte[] xmlrpc) throws CertificateException
   {
      return engine.validateCert(readCert(cs)) && engine.validateCert(readCert(xmlrpc));
   }

   public boolean
      useCSServletCerts(String javaHome) throws IOException
   {
      // What the servlet does with that Java home cannot be told from its callers
      if (!new File(javaHome).isDirectory())
         throw new IOException("No Java home at " + javaHome);

      return true;
   }

   public synchronized double
      addXMDF(String xmdf, String xss)
   {
      Hashtable parsed = XMLUtils.parse(xmdf, xss);

      if (parsed == null || parsed.isEmpty())
         return -1;

      long id = ++lastID;

      for (Enumeration e = parsed.elements(); e.hasMoreElements();)
      {
         Service service = (Service)e.nextElement();
         services.put(service.getName(), new ServiceObj(xmdf, xss, 0, id));
      }

      System.out.println("addXMDF " + id + ": " + xmdf);
      return id;
   }

   public synchronized boolean
      setKeepAlive(String name, String id)
   {
      ServiceObj service = (ServiceObj)services.get(name);

      if (service != null && service.getServiceID() == Long.parseLong(id)
          && service.isStillAlive())
      {
         service.setKeepAlive();
         return true;
      }

      return false;
   }

   public synchronized boolean
      removeXMDF(String name)
   {
      boolean removed = services.remove(name) != null;
      System.out.println("removeXMDF " + name + ": " + removed);
      return removed;
   }

   private static XMLCertificate
      readCert(byte[] cert) throws CertificateException
   {
      return (XMLCertificate)CertificateFactory.getInstance("XMLRPC")
         .generateCertificate(new ByteArrayInputStream(cert));
   }
}
