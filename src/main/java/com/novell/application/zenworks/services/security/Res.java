/*
 * Supplies the labels used to format certificate details as text. Most values begin with a newline
 * so that concatenated entries each start a new line, and the distinguished-name parts are
 * indented beneath their heading.
 */
package com.novell.application.zenworks.services.security;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle {

	public Object[][] getContents() {
		return contents;
	}

	/**
	 * `ZenKeystoreUtils` looks these values up with `getString`, so each key must match its lookup
	 * string exactly.
	 */
	private static final Object[][] contents = {
		{"CERT_INFO",                   "Certificate Info:"},
		{"ISSUER_DN",                   "\nCertificate Issuer's DN: "},
		{"SUBJET_DN",                   "\nCertificate Subject's DN: "},
		{"START_DATE",                  "\nCertificate Start Date: "},
		{"EXPIRE_DATE",                 "\nCertificate Expire Date: "},
		{"VERSION",                     "\nCertificate Version: v"},
		{"COMMON_NAME",                 "\n    Common Name: "},
		{"ORG_UNIT",                    "\n    Organizational Unit: "},
		{"ORG",                         "\n    Organization: "},
		{"LOCALITY",                    "\n    Locality: "},
		{"STATE",                       "\n    State\\Provice: "},
		{"COUNTRY",                     "\n    Country: "},
		{"EMAIL",                       "\n    Email: "}
		};
}
