/*
 * Checks the settings layer. ZWSProperties keeps empty values, keys with no value and continued
 * lines through a store and load. ZWSConfig rereads the file named by the ZWS_PROPERTY_KEY system
 * property at each call and gives the defaults until the file exists. XMLUtils.getWorkingDir picks
 * the folder of the class path entry whose file name matches.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void propertiesKeepEmptyValuesThroughStoreAndLoad() throws Exception {
		File file = new File(folder.getRoot(), "a.properties");
		// flag has no separator, so it loads as an empty value. The backslash continues key onto
		// the next line, whose leading spaces are dropped, giving long value.
		Files.writeString(file.toPath(), "# comment\nempty=\nflag\nkey = long \\\n    value\n");
		ZWSProperties props = new ZWSProperties();
		props.load(new FileInputStream(file));
		assertEquals("", props.getProperty("empty"));
		assertEquals("", props.getProperty("flag"));
		assertEquals("long value", props.getProperty("key"));

		props.store(new FileOutputStream(file), "header");
		ZWSProperties loaded = new ZWSProperties();
		loaded.load(new FileInputStream(file));
		assertEquals(props, loaded);
	}

	@Test
	public void configReadsItsFileAtEachCallAndFallsBackToDefaults() throws Exception {
		File file = new File(folder.getRoot(), "zws.properties");
		// The system property stays set after this test, so later tests in the same JVM read this
		// path until they set their own.
		System.setProperty(XMLConstants.ZWS_PROPERTY_KEY, file.getPath());
		assertEquals("80", ZWSConfig.getZWSPort());
		assertEquals("false", ZWSConfig.getSecurityState());
		assertEquals(XMLConstants.XMLRPC_KEYSTORE_DIRECTORY, ZWSConfig.getSecurityDir());

		Files.writeString(file.toPath(), "port=8080\nsecurity=true\nXMLSecurityDir=/opt/security\n");
		assertEquals("8080", ZWSConfig.getZWSPort());
		assertEquals("true", ZWSConfig.getSecurityState());
		assertEquals("/opt/security", ZWSConfig.getSecurityDir());
	}

	@Test
	public void workingDirIsTheFolderOfTheMatchingClassPathEntry() {
		String classPath = System.getProperty("java.class.path");
		try {
			System.setProperty("java.class.path", "/opt/other/a.jar" + File.pathSeparator + "/opt/zen/lib/zws.jar");
			// The match ignores case, so ZWS.JAR finds zws.jar. No match gives an empty string,
			// and an entry with no folder gives the current directory.
			assertEquals("/opt/zen/lib", XMLUtils.getWorkingDir("ZWS.JAR"));
			assertEquals("", XMLUtils.getWorkingDir("missing.jar"));
			System.setProperty("java.class.path", "zws.jar");
			assertEquals(".", XMLUtils.getWorkingDir("zws.jar"));
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
