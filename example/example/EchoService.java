/*
 * The library's example: a service on XMLWorker with one exported method.
 * It registers with the XMLRPC servlet through its keep-alive, answers a
 * SignedXmlRpcClient call and deregisters at shutdown.
 * Run, after the XMLRPC servlet stand-in has started:
 *   java -cp "target/classes:target/lib/*" example.EchoService
 */
package example;

import com.novell.application.zenworks.services.utils.XMLWorker;

import daldetec.xmlrpc.security.SignedXmlRpcClient;

import java.util.Vector;

/**
 * A service on XMLWorker that exports echo under the name EchoService.
 */
public class EchoService extends XMLWorker {

	public EchoService() {
		// The first keep-alive, which registers the service, comes after a second
		super(1000L);
	}

	protected String getServiceName() {
		return "EchoService";
	}

	public String echo(String text) {
		return text;
	}

	public static void main(String[] args) throws Exception {
		EchoService service = new EchoService();
		// Only "echo" is named for export; the port given is 0.
		service.init(new String[] {"echo"}, null, 0);

		// serviceID stays -1 until the keep-alive has registered the service, so the call below
		// waits for registration.
		while (service.serviceID == -1) {
			Thread.sleep(100);
		}

		SignedXmlRpcClient client = new SignedXmlRpcClient("http://127.0.0.1:" + service.port + "/");
		Vector params = new Vector();
		params.addElement("Hello from EchoService");
		// The method is addressed as service name, a dot, then method name.
		System.out.println(client.execute("EchoService.echo", params));

		service.shutdown();
	}
}
