/*
 * Contract for checking a username and password, returning true when accepted.
 */
package com.novell.application.zenworks.services.authentication;

public interface ZenAuthenticator {
	public boolean login(String username, char[] password);
}
