package com.novell.application.zenworks.services.security;

import com.sun.net.ssl.TrustManager;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for getSSLCert: it accepts the server's chain, since the
 * certificate is read there so that it can be added to the keystore.
 */
public class ZenTrustManager implements TrustManager, X509TrustManager {

    /**
     * Left empty, so no chain is refused and getSSLCert can read a certificate that is not yet in
     * the keystore.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * An empty array, never null.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
