/*
 * Checks two ways of describing a service. XML is built by hand from Parameter, Method and
 * Service, with reserved characters escaped and a Service made from one string giving empty text.
 * XML from XMLWorker.buildXML, for a worker class and a list of method names, is parsed back by
 * XMLUtils.parse together with an xss document that adds display names and help and marks the
 * service viewable.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ServiceDescriptionTest {

	/**
	 * Joiner has two public methods, but only join is passed to buildXML, so hidden must not
	 * appear in the description.
	 */
	public static class Joiner extends XMLWorker {
		protected String getServiceName() {
			return "Joiner";
		}

		public String join(String text, int count) {
			return text + count;
		}

		public boolean hidden() {
			return true;
		}
	}

	@Test
	public void descriptionIsBuiltFromItsParts() {
		Parameter param = new Parameter("Text", "the <text>");
		// setName gives the param0 key, which toXML leaves out of the param element, as the
		// expected text shows.
		param.setName("param0");
		Method method = new Method("join", "joins");
		method.setReturnString("the joined text");
		method.addParameter(param);
		Service service = new Service("Joiner & co", "joins texts");
		service.setName("Joiner");
		service.setMethod(method);

		assertEquals("<service><name>Joiner</name><displayName>Joiner &amp; co</displayName>"
				+ "<helpString>joins texts</helpString><method><name>join</name><helpString>joins</helpString>"
				+ "<returnString>the joined text</returnString><params><param><displayName>Text</displayName>"
				+ "<helpString>the &lt;text&gt;</helpString></param></params></method></service>", service.toXML());
		// A Service made from one string with nothing else set gives an empty string, not a bare
		// element.
		assertEquals("", new Service("unnamed").toXML());
	}

	@Test
	public void xmdfOfAWorkerParsesWithEveryParameterAndXssMarksViewable() {
		Joiner worker = new Joiner();
		// The worker is never started; port is set by hand because the description carries it.
		worker.port = 8123;
		String xmdf = worker.buildXML(Joiner.class, new String[] {"join"});
		// The xss names parameters by position: the first param gives Text and its help, the
		// second only Count. The Unknown service matches nothing in the xmdf and is not added.
		String xss = "<xss><service><name>Joiner</name><method><name>join</name><params>"
				+ "<param><displayName>Text</displayName><helpString>the text</helpString></param>"
				+ "<param><displayName>Count</displayName></param></params></method></service>"
				+ "<service><name>Unknown</name></service></xss>";

		Hashtable services = XMLUtils.parse(xmdf, xss);
		Service service = (Service) services.get("Joiner");
		assertEquals(1, services.size());
		assertTrue(service.getViewable());
		assertEquals(1, service.getMethodCount());
		assertNull(service.getMethod("hidden"));
		Method join = service.getMethod("join");
		// Types follow the Java signature, String to STRING and int to INTEGER, and parameters are
		// keyed param0 and param1 in order.
		assertEquals(XMLConstants.STRING, join.getReturnType());
		assertEquals(2, join.getParamCount());
		assertEquals(XMLConstants.STRING, join.getParameter("param0").getParamType());
		assertEquals(XMLConstants.INTEGER, join.getParameter("param1").getParamType());
		assertEquals("Text", join.getParameter("param0").getDisplayName());
		assertEquals("the text", join.getParameter("param0").getHelp());
		assertEquals("Count", join.getParameter("param1").getDisplayName());

		// Without an xss the service still parses but is not viewable; an xmdf that lacks its
		// closing tag makes parse return null.
		assertFalse(((Service) XMLUtils.parse(xmdf, "").get("Joiner")).getViewable());
		assertNull(XMLUtils.parse("<service><name>Broken</name>", ""));
	}
}
