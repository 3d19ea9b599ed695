/*
 * Checks that HostnameVerifier accepts a pair of hosts when the names are equal, when a name
 * resolves to the other's address, or when both are the same address, and that it rejects
 * unrelated or unresolvable names.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostnameVerifierTest {

	@Test
	public void namesMatchByNameResolvedNameOrAddress() {
		HostnameVerifier verifier = new HostnameVerifier();
		assertTrue(verifier.verify("server.example", "server.example"));
		assertTrue(verifier.verify("localhost", "127.0.0.1"));
		assertTrue(verifier.verify("127.0.0.1", "127.0.0.1"));
		assertFalse(verifier.verify("localhost", "other.example"));
		assertFalse(verifier.verify("no-such-host.invalid", "other.example"));
	}
}
