/*
 * Stand-in for the JSSE 1.0 provider com.sun.net.ssl.internal.ssl.Provider
 * that old JDKs shipped and JDK 17 does not. It bears the name of the JDK's
 * own SunJSSE provider, which is installed already and serves TLS, so adding
 * it changes nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
   public Provider()
   {
      super("SunJSSE", 1.0, "Stand-in for the JSSE 1.0 provider; the JDK's SunJSSE serves TLS");
   }
}
