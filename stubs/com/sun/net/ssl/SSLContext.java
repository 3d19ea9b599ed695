/*
 * Stand-in for the JSSE 1.0 type com.sun.net.ssl.SSLContext that old JDKs
 * shipped and JDK 17 does not: it hands on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext
{
   private javax.net.ssl.SSLContext context;

   private SSLContext(javax.net.ssl.SSLContext context)
   {
      this.context = context;
   }

   /**
    * Only this provider-named getInstance is given; the JSSE class also offered getInstance taking
    * the protocol alone.
    */
   public static SSLContext getInstance(String protocol, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException
   {
      return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
   }

   public void init(KeyManager[] keyManagers, TrustManager[] trustManagers,
                    SecureRandom random) throws KeyManagementException
   {
      context.init(keyManagers, trustManagers, random);
   }

   public SSLSocketFactory getSocketFactory()
   {
      return context.getSocketFactory();
   }
}
