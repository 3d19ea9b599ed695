package daldetec.xmlrpc.security;

import com.novell.application.zenworks.services.utils.HostnameVerifier;
import com.novell.application.zenworks.services.utils.ZWSConfig;
import com.sun.net.ssl.HttpsURLConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JProgressBar;

public class CertificateSigningUtil
{
	// error codes
	public final static int NO_ERROR =                             0;
	public final static int CONN_REFUSED_ERR =                     1;
	public final static int CONN_TIMED_OUT_ERR =                   2;
	public final static int IO_ERROR =                             3;
	public final static int COULD_NOT_GET_CSR =                    4;
	public final static int COULD_NOT_GET_XMLRPC_CERT =            5;
	public final static int COULD_NOT_GET_CS_CERT =                6;
	public final static int CERTS_ALREADY_EXIST =                  7;
	public final static int CERTS_DO_NOT_MATCH =                   8;
	public final static int CERT_FORMAT_ERROR =                    9;
	
	// constants
	private static final String CONN_REFUSED =
			"Connection refused: no further information";
	private static final String CONN_TIMED_OUT =
			"Operation timed out: no further information";
			
	private static final String SEC_DIR = new StringBuffer()
				.append("lib")
				.append(System.getProperty("file.separator"))
				.append("security").toString();

	private static final String CS_FILE = new StringBuffer()
				.append(SEC_DIR)
				.append(System.getProperty("file.separator"))
				.append("cacerts").toString();
				
	// member variables
	private InetAddress				csAddress = null;
	private String					csAddressText = null;
	private int 					csPort = 80;
	private boolean					ssl = false;
	private InetAddress				localAddress = null;
	private String					username = new String();
	private String 					tree = "";
	private char[]					password;
	private String					keystorePath = null;
	private char[]					keystorePassword = null;
	private JProgressBar			dialog = null;
	private int						errorCode = NO_ERROR;

	/**
	 * Sign other XMLRPC server's certificate based on their address, a certificate 
	 * signing server, a username and password on that server, and a tree.
	 */
	public CertificateSigningUtil(InetAddress csAddress, 
									int csPort,
									boolean ssl,
									String username, 
									String tree, 
									char[] password) throws UnknownHostException
	{
		this(csAddress, csPort, ssl, username, tree, password, null, null);
	}
	
	public CertificateSigningUtil(String csAddress, 
									int csPort,
									boolean ssl,
									String username, 
									String tree, 
									char[] password) throws UnknownHostException
	{
		this(InetAddress.getByName(csAddress), csPort, ssl, username, tree, password, null, null);
	}
	public CertificateSigningUtil(InetAddress csAddress, 
										int csPort,
										boolean ssl,
										String username, 
										String tree, 
										char[] password, 
										char[] keystorePassword) throws UnknownHostException
	{
		this(csAddress, csPort, ssl, username, tree, password, null, keystorePassword);
	}
	
	public CertificateSigningUtil(String csAddress, 
										int csPort,
										boolean ssl,
										String username, 
										String tree, 
										char[] password, 
										char[] keystorePassword) throws UnknownHostException
	{
		this(InetAddress.getByName(csAddress), csPort, ssl, username, tree, password, null, keystorePassword);
	}

	public CertificateSigningUtil(String csAddress, 
										int csPort,
										boolean ssl,
										String username, 
										String tree, 
										char[] password, 
										String keystorePath, 
										char[] keystorePassword) throws UnknownHostException
	{
		this(InetAddress.getByName(csAddress), csPort, ssl, username, tree, password, keystorePath, keystorePassword);
	}

	public void setDialog(JProgressBar dialog)
	{
		this.dialog = dialog;
	}
	
	public CertificateSigningUtil(	InetAddress csAddress, 
									int csPort,
									boolean ssl,
									String username, 
									String tree, 
									char[] password, 
									String keystorePath, 
									char[] keystorePassword) throws UnknownHostException
	{
		this.csAddress = csAddress;
		// Resolved once here. Later CA requests use this name, not the address.
		this.csAddressText = csAddress.getHostName();
		this.csPort = csPort;
		this.ssl = ssl;
		this.username = username;
		this.tree = tree;
		this.password = password;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		
		localAddress = InetAddress.getLocalHost();
		
	    // Both the property and the provider are JVM-wide and stay set for every later connection
	    // in the process. addProvider does nothing if the provider is already installed.
	    if (ssl)
	    {
			// set the protocol handler
		    System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		    Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
	    }
	}
	
	/**
	 * Retrieve the CSR from the XMLRPC server at the given host 
	 * through its XMLRPC interface.
	 */
	private byte[] getCSR(String host)
	{
		byte csr[] = null;
		errorCode = NO_ERROR;
		
		try
		{
			// XML-RPC calls to the target host always use plain http on the ZWS port, whatever the
			// ssl flag says.
			URL url = new URL("http", host, Integer.parseInt(ZWSConfig.getZWSPort()), "/XMLRPCServlet/servlet/XMLRPCServlet");
			SignedXmlRpcClient xmlRpcClient = new SignedXmlRpcClient(url);
			
			// execute the XML-RPC call
			Vector<Object> params = new Vector<Object>();

			csr = (byte[])xmlRpcClient.execute("XMLRPCServlet.getCSR", params);
		}
		catch (Exception e)
		{
			// These are exact message matches. Any other failure, including a non-numeric ZWS
			// port, becomes COULD_NOT_GET_CSR.
			if (CONN_REFUSED.equals(e.getMessage()))
				setErrorCode(CONN_REFUSED_ERR);
			else if (CONN_TIMED_OUT.equals(e.getMessage()))
				setErrorCode(CONN_TIMED_OUT_ERR);	
			else
				// could not get CSR
				setErrorCode(COULD_NOT_GET_CSR);
		}
		
		return csr;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	private XMLCertificate makeCert(byte[] cert)
	{
		CertificateFactory certFactory;
		XMLCertificate xmlCert = null;
		
		try {
			// Needs a provider registered for the "XMLRPC" type. Otherwise this returns null with
			// CERT_FORMAT_ERROR.
			certFactory = CertificateFactory.getInstance("XMLRPC");
			xmlCert = (XMLCertificate) certFactory.generateCertificate(
					new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			e.printStackTrace();
			setErrorCode(CERT_FORMAT_ERROR);
		}
		return xmlCert;
	}
	
	private void setErrorCode(int code)
	{
		errorCode = code;
	}
	
	public void setPassword(char[] password)
	{
		this.password = password;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public void setTree(String tree)
	{
		this.tree = tree;
	}
	
	public boolean signCertificate(String host) throws UnknownHostException
	{
		return signCertificate(InetAddress.getByName(host));
	}
	
	/**
	 * This method signs a remote server's certificate based on the 
	 * certificate signing servlet specified at construction time of 
	 * this class.
	 */
	public boolean signCertificate(InetAddress host)
	{
		byte xmlRpcCert[] = null;
		byte csCert[] = null;
		
		byte csr[] = null;
		boolean success = true;
		// Each public operation resets the code. When several steps fail, the last code set wins,
		// so a mismatch overrides a store failure.
		errorCode = NO_ERROR;

		csr = getCSR(host.getHostAddress());
		
		if (csr == null) 
			return false;
		
		// get certs based on the returned csr
		ArrayList	certs = makeCARequest(csr);
		
		if (certs == null)
			return false;
		
		// Relies on the order built by makeCARequest: CS certificate first, then the XMLRPC
		// certificate.
		csCert = (byte[])certs.get(0);
		xmlRpcCert = (byte[])certs.get(1);
		
		// A failed store does not stop the sequence. Both stores and the validation always run
		// once certificates are obtained.
		if (!storeCert(host.getHostAddress(), "CSCERT", csCert))
		{
			setErrorCode(CERTS_ALREADY_EXIST);
			success = false;
		}

		if (!storeCert(host.getHostAddress(), "XMLCERT", xmlRpcCert))
		{
			setErrorCode(CERTS_ALREADY_EXIST);
			success = false;
		}
		
		if (!validateCerts(host.getHostAddress(), csCert, xmlRpcCert))
		{
			setErrorCode(CERTS_DO_NOT_MATCH);
			success = false;
		}
		
		return success;
	}
	
	private ArrayList makeCARequest(byte[] csr)
	{
        URL url = null;
        HttpURLConnection con = null;
        DataOutputStream output = null;
        DataInputStream input = null; 

        byte[] csCertificate = null;
        byte[] xmlCertificate = null;
        
        try 
        {
            // The query begins with "&" because it is appended after the NPService parameter in
            // the URL. The credentials travel URL-encoded in the query string.
            String query = new StringBuffer().append("&username=").append(URLEncoder.encode(username, "UTF-8")).append("&password=")
                    .append(URLEncoder.encode(new String(password), "UTF-8")).append("&tree=").append(URLEncoder.encode(tree, "UTF-8")).toString();
            String protocol = "http";
            
            if (ssl)
                protocol = "https";

            /* hit the Certificate Signing Servlet and get the certificates
             * returned in two parts.  The size and certificate for the
             * XML-RPC Server and the size and certificate for the CS Servlet.
             * A size of -1 signals an error.
             */
            url = new URL(new StringBuffer().append(protocol).append("://")
                    .append(csAddressText).append(":").append(csPort).append("/nps/servlet/portalservice?NPService=zfsca.ca")
                    .append(query).toString());
                        
		    con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
		    con.setDoOutput(true);
		    con.setUseCaches(false);
		    con.setRequestMethod("POST");
            // we need to send some of the same headers that xml-rpc client does
            con.setRequestProperty("User-Agent", "daldetec XML-RPC 1.0");
            // The Host header carries this machine's own address, taken at construction, and not
            // the signing server's name.
            con.setRequestProperty("Host", localAddress.getHostAddress());
            
		    /* Create the headers for the request.  If <csr> is null
		     * it would normally be a ping, else if <csr> is not null
		     * send the size of the request by setting the header.
		     */
		    con.setRequestProperty("Content-Type", "text/xml");
		    // Content-Length must match what is written below: the csr length, or 4 bytes for the
		    // single int of a ping.
		    if (null != csr)
		    	con.setRequestProperty("Content-Length", new StringBuffer().append(csr.length).append("").toString());    
		    else
		    	con.setRequestProperty("Content-Length", "4");
		        
	        // The custom hostname verifier applies only when the connection really is HTTPS.
	        if (con instanceof HttpsURLConnection) 
				((HttpsURLConnection)con).setHostnameVerifier(new HostnameVerifier());

			output = new DataOutputStream(con.getOutputStream());
		    
			/* If <csr> is null, we just need an int of positive value.
			 * Otherwise write <csr> to the open stream.
			 * Close the stream once the request/ping has been written.
			 */
		    if (null != csr)
		        output.write(csr);
		    else
		        output.writeInt(1);
		           
		    // send out the request/ping
		    output.flush();
            // close the output stream
			output.close();
		}
		catch (Exception e)
		{
            // Every failure while sending, including a refused connection, is reported as IO_ERROR
            // here. Only getCSR tells refused and timed-out connections apart.
            setErrorCode(IO_ERROR);
            e.printStackTrace();
			return null;
		}

		/* Open the stream to read the response from the request/ping.
		 * If <csr> is null, the response length is taken from the
		 * Content-Length header and the response is returned as a string.
		 * Otherwise <csr> contains the signing request to store and each
		 * certificate in the response is sent as its length followed by
		 * its content.
		 */
		try
		{
            /* input */
            input = new DataInputStream(con.getInputStream());
		    
		    // A null csr is a ping. The whole body is returned as a single string, which
		    // getCSServletJavaHome uses. A non-numeric Content-Length throws
		    // NumberFormatException, which is not an IOException and so leaves this method.
		    if (null == csr)
		    {
	            String contentLength = con.getHeaderField("Content-Length");
	 
	            if (null != contentLength)
	            {
	                int length = Integer.parseInt(contentLength);
	                byte[] content = readBytes(input, length);

			        String returnCode = new String (content);
			        ArrayList result = new ArrayList();
			        result.add(returnCode);
			        return result;
	            }

	            // A ping response without a Content-Length header is treated as an I/O failure.
	            setErrorCode(IO_ERROR);
			    return null;
		    }
		    
		    /* Read the XMLRPC certificate size and put it in <xmlRpcCertSize>.
		     * If it is -1 then there was an error.  Else read it into
		     * a byte array and store it in xmlCertificate.
		     */
		    int xmlRpcCertSize = input.readInt();    
            	    
            if (xmlRpcCertSize == -1)
            {
	        	setErrorCode(COULD_NOT_GET_XMLRPC_CERT);
			    return null;
            }
            
            xmlCertificate = readBytes(input, xmlRpcCertSize);

            // The CS certificate follows the XMLRPC certificate on the same stream, so this read
            // must come after the first certificate has been fully consumed.
            int csCertSize = input.readInt();
            
            /* Read the CS Servlet certificate size and put it in <csCertSize>.
		     * If it is -1 then there was an error.  Else read it into
		     * a byte array and store it in csCertificate.
		     */
            if (csCertSize == -1)
            {
	        	setErrorCode(COULD_NOT_GET_CS_CERT);
			    return null;
            }
            
            // Only -1 is the server's error signal. Any other negative size counts as a malformed
            // response and ends up as IO_ERROR.
            if (csCertSize < 0)
                throw new IOException("Invalid certificate size: " + csCertSize);

            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(csCertSize, 8192));
            byte[] chunk = new byte[Math.min(csCertSize, 8192)];
            // Progress and copy loop for the CS certificate. Reading in pieces of at most 8192
            // bytes means the declared size never sets the allocation up front. A size of 0 skips
            // the loop and yields an empty array.
            for (int i=0; i < csCertSize;)
            {
                int bytesRead = input.read(chunk, 0, Math.min(chunk.length, csCertSize-i));

                if (bytesRead == -1)
                {
                    // On a short stream the bar is reset to 1 before the EOFException is mapped to
                    // IO_ERROR below.
                    if (dialog != null)
                        this.dialog.setValue(1);
                    throw new EOFException();
                }
                else
                {
                    received.write(chunk, 0, bytesRead);
                    i += bytesRead;
                }

                if (dialog != null) 
                {
                    // Scales bytes received to the bar's range. For example, with a maximum of 100
                    // and 4096 of 8192 bytes read, the bar shows 50.
                    dialog.setValue(i * dialog.getMaximum() / csCertSize);
                    dialog.repaint();
                }
            }
            
            csCertificate = received.toByteArray();
		}
		catch (IOException e)
		{
	        	setErrorCode(IO_ERROR);
			    return null;
		}
			
        // The order is reversed from the wire: index 0 is the CS certificate and index 1 is the
        // XMLRPC certificate. Both sign methods read the list in this order.
        ArrayList returnVal = new ArrayList();
        returnVal.add(csCertificate);
        returnVal.add(xmlCertificate);
        return returnVal;
	}

	/**
	 * read may return fewer bytes than asked for, so this loops until exactly length bytes are
	 * read. Zero returns an empty array, negative lengths throw, and a short stream throws
	 * EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n == -1)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public boolean signLocalCertificate()
	{
		byte[] csr = null;
		byte[] csCert = null;
		byte[] xmlRpcCert = null;
		errorCode = NO_ERROR;

		SecurityEngine engine;

		// Failures in these first steps return false but leave the error code at NO_ERROR.
		try { engine = SecurityEngine.getInstance(new File(System.getProperty("XMLSecurityDir"))); }
		catch (Exception e) { return false; }
		
		try { csr = engine.getCSR().getEncoded(); } 
		catch (Exception e) { return false; }
		
		if(null == csr) 
			return false;
		
		// get certs based on the returned csr
		ArrayList	certs = makeCARequest(csr);
		
		if (null == certs) 
			return false;
		
		csCert = (byte[])certs.get(0);
		xmlRpcCert = (byte[])certs.get(1);

		// Store failures only set the code. The method can still return true if both validations
		// pass.
		try { engine.storeCSCert(makeCert(csCert)); }
		catch (Exception e) { setErrorCode(CERTS_ALREADY_EXIST); }
		
		try { engine.storeCert(makeCert(xmlRpcCert)); }
		catch (Exception e) { setErrorCode(CERTS_ALREADY_EXIST); }
		
		if(!engine.validateCert(makeCert(csCert)))
		{
			setErrorCode(CERTS_DO_NOT_MATCH);
			return false;
		}

		if(!engine.validateCert(makeCert(xmlRpcCert)))
		{
			setErrorCode(CERTS_DO_NOT_MATCH);
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Stores a certificate on the XMLRPC server at the given host 
	 * through its XMLRPC interface.
	 */
	private boolean storeCert(String host, String sourceName, byte[] cert)
	{
		try
		{
			URL url = new URL("http", host, Integer.parseInt(ZWSConfig.getZWSPort()), "/XMLRPCServlet/servlet/XMLRPCServlet");
			SignedXmlRpcClient xmlRpcClient = new SignedXmlRpcClient(url);
			
			// execute the XML-RPC call
			Vector<Object> params = new Vector<Object>();
			params.addElement(cert);
			params.addElement(sourceName);

			xmlRpcClient.execute("XMLRPCServlet.storeCert", params);
		}
		catch (Exception e)
		{
			// Any failure of the call is reported as CERTS_ALREADY_EXIST.
			setErrorCode(CERTS_ALREADY_EXIST);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tells the XMLRPC server at the given host to use the 
	 * certificates of the CS Servlet.
	 */
	public boolean useCSServletCerts(String host)
	{
		// Without the servlet's Java home, no call is made and the code comes from
		// getCSServletJavaHome.
		String javaHome = getCSServletJavaHome();

		if (javaHome == null)
			return false;

		try {
			URL url = new URL("http", host, Integer.parseInt(ZWSConfig.getZWSPort()), "/XMLRPCServlet/servlet/XMLRPCServlet");
			SignedXmlRpcClient xmlRpcClient = new SignedXmlRpcClient(url);
			
			// execute the XMLRPC call
			Vector<Object> params = new Vector<Object>();
			params.addElement(javaHome);
			
			xmlRpcClient.execute("XMLRPCServlet.useCSServletCerts", params);
		} catch (Exception e) {
			setErrorCode(CERTS_ALREADY_EXIST);
			return false;
		}
		return true;
	}
	
	
	/**
	 * This method sends down a XML-RPC call to validate the certs.
	 *
	 * @return	Whether or not the remote server accepted both certificates
	 */
	private boolean validateCerts(String host, byte[] csCert, byte[] xmlRpcCert)
	{
		try
		{
			URL url = new URL("http", host, Integer.parseInt(ZWSConfig.getZWSPort()), "/XMLRPCServlet/servlet/XMLRPCServlet");
			SignedXmlRpcClient xmlRpcClient = new SignedXmlRpcClient(url);
			
			// execute the XMLRPC call
			Vector<Object> params = new Vector<Object>();
		
			params.addElement(csCert);
			params.addElement(xmlRpcCert);

			// A null result throws on unboxing and is reported as CERTS_DO_NOT_MATCH. A plain
			// false returns without setting a code, and the caller sets it.
			Boolean result = (Boolean)xmlRpcClient.execute("XMLRPCServlet.validateCerts", params);
		
			if (result.booleanValue() == false)
	        	return false;
		}
		catch (Exception e)
		{
			// could not validate certs
        	setErrorCode(CERTS_DO_NOT_MATCH);
			return false;
		}
		
		return true;
	}
	
	public String getCSServletJavaHome()
	{
		try {
			// Uses the ping form of the CA request. A null result list throws here, so any failure
			// becomes IO_ERROR and replaces an earlier code.
			return makeCARequest(null).get(0).toString();
		} catch (Exception e)
		{
			setErrorCode(IO_ERROR);
		}
		return null;
	}
}
