/*
 * Checks a username and password against a text file of name and password pairs, reading and
 * scanning the whole file on every login. One shared instance is kept for the whole program. Login
 * goes through `checkPassword`, and any exception thrown there is turned into a false result.
 */
package com.novell.application.zenworks.services.authentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class FileAuthenticator implements ZenAuthenticator {

	private File pwFile = null;
	private String username;
	private char[] password;

	/**
	 * The shared instance, created on the first call to `getInstance`.
	 */
	private static FileAuthenticator singleton = null;

	private FileAuthenticator(String Filename) {
		pwFile = new File(Filename);
	}

	private void clearPassword() {
		for (int i = 0; i < this.password.length; i++)
			this.password[i] = ' ';
		this.password = null;
	}

	/**
	 * Only the first call's file name takes effect; later calls return the same instance whatever
	 * name they pass.
	 */
	public static FileAuthenticator getInstance(String Filename) {
		if (singleton == null)
			singleton = new FileAuthenticator(Filename);
		return singleton;
	}

	/**
	 * Synchronized, so concurrent logins read the file one at a time. A missing or unreadable file
	 * is printed to standard error and reported as false.
	 */
	public synchronized boolean login(String username, char[] password) {
		boolean retval = false;
		try {
			retval = checkPassword(username, password);
		} catch (Exception x) {
			System.err.println(x.getMessage());
		}
		return retval;
	}

	protected void finalize() {
		this.username = null;
		clearPassword();
	}

	private boolean checkPassword(String username, char[] testpass)
			throws Exception {

		FileInputStream pwStream = null;
		byte[] fileData;
		char[] password = null;
		boolean result = true;
		if (pwFile.exists())
			try {
				pwStream = new FileInputStream(pwFile);
				fileData = new byte[(int) pwFile.length()];
				pwStream.read(fileData);
				// Splitting on space, '=', tab, CR and LF lets "alice=secret" and "alice secret"
				// both yield a name token followed by a password token.
				StringTokenizer token = new StringTokenizer(new String(fileData), " =\t\n\r");
				while (token.hasMoreTokens()) {
					String user = token.nextToken();
					// Matching is exact and case-sensitive. On a mismatch the following password
					// token is skipped, so the next token read is a name. For "bob=x alice=y" and
					// user alice, it reads bob, skips x, reads alice and takes y.
					if (user.compareTo(username) == 0) {
						password = token.nextToken().toCharArray();
						break;
					} else
						token.nextToken();
				}
			} catch (FileNotFoundException x) {
				throw new Exception("Error: no password file available");
			} catch (IOException x) {
				throw new Exception("Error: cannot read password file");
			} finally {
				if (pwStream != null)
					pwStream.close();
			}
		else
			throw new Exception("Error: no password file available");
		// compare two blobs of data, every character, so the time taken does not tell where they differ
		if (password.length == testpass.length) {
			for (int i = 0; i < testpass.length; i++)
				if (password[i] != testpass[i]) {
					result = false;
				}
		} else {
			result = false;
		}
		// explictly clear characters for better security
		for (int i = 0; i < fileData.length; i++)
			fileData[i] = ' ';
		fileData = null;
		for (int i = 0; i < password.length; i++)
			password[i] = ' ';
		password = null;
		return result;
	}

}
