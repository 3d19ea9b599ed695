/*
 * Supplies English message text under three keys, one for a failed client start and two for the
 * steps of registering with the XMLRPC servlet.
 */
package com.novell.application.zenworks.services.utils;

import java.util.ListResourceBundle;

public class ZWSResourceBundle extends ListResourceBundle {

	public Object[][] getContents() {
		return contents;
	}

	private static final Object[][] contents = {
		{"STARTFAILURE",                "Unable to start the XMLRPC client:"},
		{"TRYINGTOCONNECTKEY",          "Trying to register with the XMLRPC servlet..."},
		{"CONNECTSUCCESS",              "Registered with the XMLRPC servlet."}
		};
}
