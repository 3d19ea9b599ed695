package com.novell.application.zenworks.services.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.wilson.xml.MinML;

public class XMLUtils {
	private Stack elemStack;
	private String xmlFileName;
	/**
	 * Static, so every instance writes to the file opened by the most recent file-name
	 * constructor.
	 */
	private static PrintWriter pw = null;
	/**
	 * Instances not yet finalized. The last one finalized closes pw.
	 */
	private static AtomicInteger instances = new AtomicInteger();

	/**
	 * No writer is opened here. Writing methods rely on one opened by the file-name constructor.
	 */
	public XMLUtils() {
		elemStack = new Stack();
		instances.incrementAndGet();
		xmlFileName = null;
	}

	public XMLUtils(String xmlFileName) {
		elemStack = new Stack();
		instances.incrementAndGet();

		this.xmlFileName = xmlFileName;

		try {
			File file = new File(this.xmlFileName);
			// An existing file is kept by createNewFile, then truncated by FileOutputStream.
			// Autoflush acts only on println, so the header stays buffered until an element is
			// closed.
			file.createNewFile();

			// The previous file is closed, as every instance now writes to the new one.
			if (pw != null) {
				pw.close();
			}
			pw = new PrintWriter(new FileOutputStream(file), true);
			pw.write(XMLConstants.XMLHEADER);

		}

		catch (IOException e) {}
	}

	public void addElement(String elemName) {
		addElement(elemName, null);
	}

	/**
	 * With text, the element is closed at once. With null, it stays open for children until
	 * closeElement.
	 */
	public void addElement(String elemName, String elemText) {
		if (elemText == null) {
			addElement(elemName, elemText, false);
		} else {
			addElement(elemName, elemText, true);
		}
	}

	public void addElement(String elemName, String elemText, boolean isSingleLine) {
		if (elemText != null) {
			// Text is written as-is. Pass it through preProcessString if it may contain <, > or &.
			pw.write("<" + elemName + ">" + elemText);
		} else {
			pw.write("<" + elemName + ">");
		}

		elemStack.push(elemName);

		if (isSingleLine) {
			closeElement();
		}
	}

	public void addElement(String elemName, String elemText, Hashtable attribs, boolean isSingleLine) {
		pw.write("<" + elemName);

		Enumeration en;

		en = attribs.keys();

		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = (String) attribs.get(key);

			// Produces key= "value" with the value unescaped. Attribute order follows Hashtable
			// order.
			pw.write(" " + key + "= \"" + value + "\"");
		}

		if (elemText != null) {
			pw.write(">" + elemText);
		} else {
			pw.write(">");
		}

		elemStack.push(elemName);

		if (isSingleLine) {
			closeElement();
		}
	}

	/**
	 * Closes the most recently opened element, or does nothing when none is open. println puts
	 * each closing tag on its own line.
	 */
	public void closeElement() {
		if (!elemStack.isEmpty()) {
			String elemName = (String) elemStack.pop();

			pw.println("</" + elemName + ">");
		}
	}

	/**
	 * Escapes &, < and > as entities and leaves quotes alone. For example, "a<b&c" becomes
	 * "a&lt;b&amp;c". The tokenizer returns each delimiter as its own one-character token.
	 */
	public String preProcessString(String data) {
		String workStr = new String();
		String processedStr = new String();
		String lessThanStr = "&lt;";
		String greaterThanStr = "&gt;";
		String amperStr = "&amp;";
		String separators = "<>&";

		StringTokenizer st = new StringTokenizer(data, separators, true);

		while (st.hasMoreTokens()) {
			workStr = st.nextToken();

			if (workStr.compareTo("<") == 0) {
				processedStr += lessThanStr;
			} else if (workStr.compareTo(">") == 0) {
				processedStr += greaterThanStr;
			} else if (workStr.compareTo("&") == 0) {
				processedStr += amperStr;
			} else {
				processedStr += workStr;
			}
		}

		return processedStr;
	}

	/**
	 * Closes open elements innermost first, then flushes the shared writer. Only the last instance
	 * closes it, as the others may still be using it.
	 */
	protected void finalize() throws Throwable {
		boolean last = instances.decrementAndGet() == 0;

		while (!elemStack.isEmpty()) {
			closeElement();
		}

		pw.flush();
		if (last) {
			pw.close();
		}
	}

	/**
	 * One handler sees both documents, the XMDF first and then the XSS with the flag set, so its
	 * table reflects both. Any exception gives null.
	 */
	public static Hashtable parse(String xmdf, String xss) {
		ZenXmlHandler zenHandler = new ZenXmlHandler();

		Hashtable theHash = null;

		try {
			MinML parser = new MinML();

			parser.setDocumentHandler(zenHandler);
			parser.parse(new StringReader(xmdf));

			zenHandler.setProcessingXSS(true);

			parser = new MinML();
			parser.setDocumentHandler(zenHandler);
			parser.parse(new StringReader(xss));

			theHash = zenHandler.getHashTable();

		} catch (Exception e) {
			e.printStackTrace();
			theHash = null;
		}

		return theHash;
	}
	/**
	* Return the directory of the first class path entry whose name
	* ends with the given key, or an empty string if there is none.
	* @param key Name of file.
	**/
	public static String getWorkingDir(String key) {
		String classPath = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator");
		String fileSeparator = System.getProperty("file.separator");

		String workingDir = new String();

		StringTokenizer classPathTokens = new StringTokenizer(classPath, pathSeparator);
		String searchString = key.toLowerCase();
		while (classPathTokens.hasMoreTokens()) {
			String classPathElem = classPathTokens.nextToken();
			if (classPathElem.toLowerCase().endsWith(searchString)) {
				// Matching ignores case. For example, "/opt/zen/lib/zws.jar" with key "ZWS.JAR"
				// gives "/opt/zen/lib". An entry with no file separator gives ".".
				int end = classPathElem.lastIndexOf(fileSeparator);
				workingDir = end != -1 ? classPathElem.substring(0, end) : ".";
				break;
			}
		}
		return workingDir;
	}
}
