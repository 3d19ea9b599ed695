/*
 * Checks that FileAuthenticator reads its password file at each login. A missing file refuses
 * every login, and lines of name=password, with or without spaces around the equals sign, grant a
 * login only for the matching pair. Repeated logins must leave no extra open file descriptors.
 */
package com.novell.application.zenworks.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAuthenticatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loginChecksThePasswordFile() throws Exception {
		File file = new File(folder.getRoot(), "passwords");
		// The file does not exist yet, so this first login must return false rather than throw.
		ZenAuthenticator authenticator = FileAuthenticator.getInstance(file.getPath());
		assertFalse(authenticator.login("admin", "secret".toCharArray()));

		Files.writeString(file.toPath(), "guest=guest\nadmin = secret\n");
		assertTrue(authenticator.login("admin", "secret".toCharArray()));
		assertTrue(authenticator.login("guest", "guest".toCharArray()));
		assertFalse(authenticator.login("admin", "secret2".toCharArray()));
		assertFalse(authenticator.login("admin", "guest".toCharArray()));
		assertFalse(authenticator.login("nobody", "secret".toCharArray()));

		// Each login closes the password file
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			authenticator.login("admin", "secret".toCharArray());
		}
		// Counting entries of /proc/self/fd works only on Linux; equal counts before and after
		// twenty logins show that each login releases its file.
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
