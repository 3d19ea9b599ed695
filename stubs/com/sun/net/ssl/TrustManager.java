/*
 * Stand-in for the JSSE 1.0 type com.sun.net.ssl.TrustManager that old JDKs
 * shipped and JDK 17 does not; it is a javax.net.ssl.TrustManager, so that
 * SSLContext can hand it on.
 */
package com.sun.net.ssl;

public interface TrustManager extends javax.net.ssl.TrustManager
{
}
