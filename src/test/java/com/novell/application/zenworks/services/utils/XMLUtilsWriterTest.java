/*
 * Checks the XML writer in XMLUtils: the header, escaping through preProcessString, and elements
 * that close on their own or stay open. It also checks that a writer made with no path keeps
 * writing to the file another instance opened, even after that instance is collected.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLUtilsWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void elementsAreWrittenWithEscapedText() throws Exception {
		File file = new File(folder.getRoot(), "out.xml");
		XMLUtils writer = new XMLUtils(file.getPath());
		writer.addElement("service");
		writer.addElement("name", writer.preProcessString("a<b&c>d"));
		writer.addElement("empty", null, false);
		writer.closeElement();
		writer.closeElement();
		writer.closeElement();

		String nl = System.lineSeparator();
		assertEquals(XMLConstants.XMLHEADER + "<service><name>a&lt;b&amp;c&gt;d</name>" + nl
				+ "<empty></empty>" + nl + "</service>" + nl, Files.readString(file.toPath()));
	}

	@Test
	public void writerStaysOpenWhileAnotherInstanceWrites() throws Exception {
		File file = new File(folder.getRoot(), "shared.xml");
		XMLUtils opener = new XMLUtils(file.getPath());
		XMLUtils writer = new XMLUtils();
		// Dropping the only reference and running gc and finalization checks that the shared
		// output is not closed when the instance that opened it is finalized.
		opener = null;
		System.gc();
		System.runFinalization();
		writer.addElement("name", "text");
		assertTrue(Files.readString(file.toPath()).endsWith("<name>text</name>" + System.lineSeparator()));
	}
}
