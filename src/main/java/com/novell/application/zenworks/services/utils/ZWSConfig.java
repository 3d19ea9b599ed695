package com.novell.application.zenworks.services.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The settings the library reads, from a ZWSProperties file: the path in the system property
 * named by ZWS_PROPERTY_KEY, else ZWS_PROPERTY_FILE in the working directory. The file is read
 * at each call, so a change holds from the next message on; no file gives the defaults.
 */
public class ZWSConfig {

	/**
	 * Defaults when no file or key: port 80, security "false", and the keystore directory from
	 * XMLConstants.
	 */
	public static String getZWSPort() {
		return getProperty("port", "80");
	}

	public static String getSecurityState() {
		return getProperty("security", "false");
	}

	public static String getSecurityDir() {
		return getProperty(XMLConstants.XMLSECURITYDIR, XMLConstants.XMLRPC_KEYSTORE_DIRECTORY);
	}

	private static String getProperty(String key, String defaultValue) {
		// Resolved at each call, so a change to the system property holds from the next read.
		File file = new File(System.getProperty(XMLConstants.ZWS_PROPERTY_KEY, XMLConstants.ZWS_PROPERTY_FILE));
		ZWSProperties props = new ZWSProperties();

		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				props.load(in);
				in.close();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}

		return props.getProperty(key, defaultValue);
	}
}
