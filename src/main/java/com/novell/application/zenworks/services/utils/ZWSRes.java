/*
 * Looks up localized strings and objects in one resource bundle, loaded when the class is first
 * used; a missing key prints a notice and gives an empty string or null instead of throwing.
 */
package com.novell.application.zenworks.services.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ZWSRes {

	static final ResourceBundle res = ResourceBundle.getBundle("com.novell.application.zenworks.services.utils.ZWSResourceBundle");

	private static final int MISSING_RESOURCE = 1;

	public static String getString(String key) {
		String s = "";

		try {
			s = res.getString(key);
		} catch (MissingResourceException e) {
			System.out.println("Missing Resource Bundle");
		}

		return s;
	}

	public static Object getObject(String key) {
		Object obj = null;

		try {
			obj = res.getObject(key);
		} catch (MissingResourceException e) {
			System.out.println("Missing Resource Bundle");
		}

		return obj;
	}

}
