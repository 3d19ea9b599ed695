/*
 * Stand-in for the JSSE 1.0 type com.sun.net.ssl.HostnameVerifier that old
 * JDKs shipped and JDK 17 does not: decides whether a URL's host name may
 * be served under the name in the server's certificate.
 */
package com.sun.net.ssl;

public interface HostnameVerifier
{
   public boolean verify(String urlHostname, String certHostname);
}
