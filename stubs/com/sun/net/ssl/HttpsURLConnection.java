/*
 * Stand-in for the JSSE 1.0 type com.sun.net.ssl.HttpsURLConnection that old
 * JDKs shipped and JDK 17 does not. No connection of JDK 17 is of this type:
 * the JDK's own javax.net.ssl.HttpsURLConnection carries https URLs.
 */
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpsURLConnection extends HttpURLConnection
{
   protected HostnameVerifier hostnameVerifier = null;

   protected HttpsURLConnection(URL url)
   {
      super(url);
   }

   public void setHostnameVerifier(HostnameVerifier verifier)
   {
      hostnameVerifier = verifier;
   }
}
