package com.novell.application.zenworks.services.utils;

import daldetec.xmlrpc.XmlRpcException;
import daldetec.xmlrpc.security.SignedWebServer;
import daldetec.xmlrpc.security.SignedXmlRpcClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 *<p>
 *This class will take care of all of the junk dealing with registration, and serving
 *requests.  So a service implments this class arranges the routines into interfaces
 *that are NOT in ZEN services, and then sets up the init of WS for their application
 *init of WS to regester and provide servcies.
 *</p>
 */
public abstract class XMLWorker implements ActionListener {
	
	/**
	 * 60000 / 4 is 15000 ms, so register() waits 15 seconds between attempts.
	 */
	private static final int REGISTRATION_TIMEOUT = 60000 / 4;

	private SignedXmlRpcClient xmlrpc            = null;
	private XMLTimer           timer             = null;

	protected SignedWebServer  ws                = null;

	protected String xmdf  = new String();
	protected String xss   = new String();
	protected int    port  = 0;

	protected long   serviceID = -1;	//DR Service ID

	private long lagTime;

	/**
	*
	*	A zen service that wants to take advantes of this class
	*	will just extend this class.  The class that extends this 
	*	class should just implment the classes defined in the 
	*	abstract class.
	*	Only public methods named in the export list are exported to the DR.
	*/
	public XMLWorker() {
		// The default lag of 30000 is only handed on to the XMLTimer that init creates.
		this(30000L);
	}

	public XMLWorker(long lagTime) {
		this.lagTime = lagTime;

		// Set in the constructor so the property exists before init creates the SignedWebServer
		// and before the first keepalive creates the client.
		System.setProperty("XMLSecurityDir", ZWSConfig.getSecurityDir());
	}

	/**
	* called from the timer to let the DR Servlet know that the
	* service is still running.
	*/
	public void actionPerformed(ActionEvent e) {

		// The client is created on the first timer tick and reused after that. A malformed URL
		// ends this tick, and the next tick tries again.
		if (xmlrpc == null) {
			//set up the xmlrpc object if not already set up
			try {
				String port = ZWSConfig.getZWSPort();

				if (port.compareTo("80") == 0) {
					xmlrpc = new SignedXmlRpcClient("http://127.0.0.1/XMLRPCServlet/servlet/XMLRPCServlet");
				} else {
					xmlrpc = new SignedXmlRpcClient("http://127.0.0.1:" + port + "/XMLRPCServlet/servlet/XMLRPCServlet");
				}
			} catch (MalformedURLException ex) {
				System.out.println(ZWSRes.getString("STARTFAILURE"));
				System.out.println(ex.getMessage());
				return;
			}
		}

		try {
			//At this point we have a valid xmlrpc connection.  
			Vector params = new Vector();
			params.addElement(getServiceName());
			// The ID is sent as a decimal string. It stays -1 until a registration succeeds.
			params.addElement(new Long(serviceID).toString());
			
			Boolean ret = (Boolean) xmlrpc.execute("XMLRPCServlet.setKeepAlive", params);
			if (!ret.booleanValue()) { 
				// register() loops only while serviceID is -1, so without this reset it would
				// return at once and the DR would keep no XMDF.
				serviceID = -1; //force a reregister
				register();
			}	
		} catch (XmlRpcException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			// serviceID is not reset here, so register() loops only if no ID was ever obtained.
			register(); //we will have to reregister
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
			register();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			register();
		}
		
		return;
	}
	
	/**
	*	Builds the service XMDF from the class definition.  A function is
	*	included in the XMDF when it is public and named in the export list.
	*	@param c is the classe that ectends this class
	*	@param xmdf is a list of functions that are to be exported.
	*	@return the XMDF
	*/
	protected String buildXML(Class c, String[] xmdf) {
		String xml = new String();
		Class cArray[] = null;
		java.lang.reflect.Method method[] = null;
	
		xml = xml + "<service>";
		xml = xml + "<name>" + getServiceName() + "</name>";
		xml = xml + "<port>" + port + "</port>";
	
		//get all of the methods and nameing info for this class
		method = c.getMethods();

		if (method.length > 0) {
			for(int i = 0; i < method.length; i++) {
				//this will only include those marked as exported and public
				if (isExported(method[i].getName(), xmdf) && 
											Modifier.isPublic(method[i].getModifiers())) {
					xml = xml + "<method>"; //method stanza
					xml = xml + "<name>" + method[i].getName() + "</name>";
					xml = xml + "<returnType>";
					// Types are written as empty elements named after the type. ZenXmlHandler
					// reads the element name back as the type.
					xml = xml + "<" + getType(method[i].getReturnType()) + ">";
					xml = xml + "</" + getType(method[i].getReturnType()) + ">";
					xml = xml + "</returnType>";
	
					cArray = method[i].getParameterTypes();
					// Methods with no parameters get no params stanza at all.
					if (cArray.length > 0) {
						xml = xml + "<params>"; //params stanza
						for(int j = 0; j < cArray.length; j++) {
							xml = xml + "<param>";
							xml = xml + "<value>";
							xml = xml + "<" + getType(cArray[j]) + ">";
							xml = xml + "</" + getType(cArray[j]) + ">";
							xml = xml + "</value>";
							xml = xml + "</param>";
						}
						xml = xml + "</params>"; //end params stanza
					}
					xml = xml + "</method>"; //end method stanza
				}
			}
		}
		xml = xml + "</service>";
	
		return xml;
	}

	/**
	* send deregister to the DR.
	*
	*/
	protected boolean deregister() throws Exception {
		// Reset first, so a keepalive after deregistering registers the service again. xmlrpc must
		// already exist, which happens on the first timer tick.
		serviceID = -1; //forces a new registration on the next keepalive

		Vector paramList = new Vector();
		paramList.addElement(getServiceName());

		return ((Boolean) xmlrpc.execute("XMLRPCServlet.removeXMDF", paramList)).booleanValue();
	}
	
	/**
	 * The timer is stopped before deregistering so that a keepalive cannot register the service
	 * again in between. The web server is shut down last, even when deregistering fails.
	 */
	protected void finalize() throws Throwable {
		timer.removeActionListener(this);
		timer.shutdown();
		timer = null;

		try {
			deregister();
		} finally {
			ws.shutdown();

			ws = null;
		}
	}

	/**
	* the name the service is registered and handled under.
	*/
	protected abstract String getServiceName();
	
	/**
	* maps a java class to its xml-rpc type name.
	*/
	private String getType(Class t) {
		if (t.getName().compareTo("int") == 0) {
			return "int";
		} else if (t.getName().compareTo("boolean") == 0) {
			return "boolean";
		} else if (t.getName().compareTo("java.lang.String") == 0) {
			return "string";
		} else if (t.getName().compareTo("double") == 0) {
			return "double";
		} else if (t.getName().compareTo("java.util.Date") == 0) {
			return "dateTime.iso8601";
		} else if (t.getName().compareTo("java.util.Hashtable") == 0) {
			return "struct";
		} else if (t.getName().compareTo("java.util.Vector") == 0) {
			return "array";
		} else if (t.getName().compareTo("[B") == 0) {
			return "base64";
		} else if (t.getName().compareTo("void") == 0) {
			return "nil";
		} else {
			return "nil";
		}
	}
		
	/**
	*
	*	This call is used if the actual port should be passed.  This is only used when 
	*	there is more than 1 of the smae service running on the same application server.
	*	@param exportedList is the list of methods that will expoted by this service
	*	@param xss is the security file
	*	@param port is the port that will be available for incoming requests.
	*/
	public void init(String[] exportedList, String xss, int port) throws IOException {

		// Must be set before init calls setWebServer, which binds to this port.
		this.port = port;
		
		init(exportedList, xss);
	}

	/**
	*
	*	This function is called from the init function in the service
	*	that is using this class.
	*@param exportedList is/are the methods that are in the XMDF and are
	*	exported to the WS
	*@param xss is the name of the security file describing access control for the
	*	service
	*/
	public void init(String[] exportedList, String xss) throws IOException {
	
		// The web server comes first because buildXML embeds the port it reports. The timer starts
		// last so the first keepalive already has xmdf and xss.
		setWebServer();

		ws.addHandler(getServiceName(), this);

		readXSS(xss);

		this.xmdf = buildXML(this.getClass(), exportedList);

		// The timer is created once. Calling init again rebuilds the server and the XMDF but keeps
		// the running timer.
		if (timer == null) {
			timer = new XMLTimer(60000, lagTime, this); 
			timer.setName("XMLTimer");
			timer.setDaemon(true);
			timer.start();
		}
	}
	
	/**
	*	Tells whether the fuctnion needs to be processed.
	*	@param method is the method name to validate.
	*	@param exportedList is the list of methods ecported.
	*	@return <i>true</i> is the method is included in the list, <i>false</i> if
	*	not in the list.
	*/
	private boolean isExported(String method, String[] exportedList) 
	{
		// Matching is exact and case sensitive. A null list throws NullPointerException.
		for(int i = 0; i < exportedList.length; i++) {
			if (exportedList[i].compareTo(method) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	*	Reads the XSS file into the xss field.
	*	@param filename of the XSS file
	*/
	protected void readXSS(String filename) throws IOException {
		int i = 0;
		StringBuffer s = new StringBuffer();
		InputStreamReader input = null;

		if (filename != null) {
			if ((new File(filename)).exists() == true) {
				input = new FileReader(filename);

				if (input != null) {
					i = input.read();
					while (i != -1) {
						s.append((char) i);
						i = input.read();
					}

					input.close();
					input = null;
				}
			}
		}

		xss = s.toString();
	}

	/**
	* 
	* blocks until connection is made. 
	*/
	private void register() {
		Vector parms = new Vector();

		parms.addElement(xmdf);
		parms.addElement(xss);
		
		while (serviceID == -1) {
			//register ST the DR so the DR will keep the XMDF 
			System.out.println(ZWSRes.getString("TRYINGTOCONNECTKEY"));
			try {
				// The DR answers with a Double, for example 42.0, which becomes 42.
				serviceID = ((Double) xmlrpc.execute("XMLRPCServlet.addXMDF", parms)).longValue();
	
				//if registration failed, wait a while before retrying.
				if (serviceID == -1) {
					Thread.sleep(REGISTRATION_TIMEOUT);
				}
			} catch (Throwable e) {
				try {
					Thread.sleep(REGISTRATION_TIMEOUT);
				} catch (InterruptedException ie1) {}
			}
		}

		System.out.println(ZWSRes.getString("CONNECTSUCCESS"));
	}

	protected void setWebServer() throws IOException {
		ws = new SignedWebServer(port);
		// port now holds the port actually listening, and buildXML publishes that value.
		port = ws.getLocalPort();
	}

	public void shutdown() throws Exception {
		try {
			// Anything thrown while finalizing is ignored.
			finalize();
		} catch(Throwable e) {
		//just shutdown
		}
	}

} //end XMLWorker
