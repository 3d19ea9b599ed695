/*
 * Keeps trusted certificates in a JKS keystore file that is loaded when the object is built.
 * Entries are added, listed and removed under an alias taken from the certificate subject's CN,
 * and after each change the whole store is written back to the same file. Static helpers fetch a
 * server's certificate chain over TLS and format certificate details, using labels from `Res`.
 * Every instance method relies on `ks`, which the constructors fill through `loadKeystore`.
 */
package com.novell.application.zenworks.services.security;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class ZenKeystoreUtils { 

    //The Keystore object
    private KeyStore ks = null;
    /**
     * The same path and password are used both to load the store and to write it back.
     */
    private File keystorePath = null;
    private char[] keystorePassword = null;
    private static ListResourceBundle res = new Res();

    /**
     * Class intializer
     * @param String keystorePath String representing the path to the keystore.
     * If the path does not exist, it will be created.
     * @param char[] keystorePassword Character array of the password.
     * @exception throws IOException, CertificateException, KeyStoreException,
     * NoSuchAlgorithmException
     */
    public ZenKeystoreUtils(String keystorePath, char[] keystorePassword)
    throws IOException, CertificateException, KeyStoreException,
    NoSuchAlgorithmException {
        this(new File(keystorePath), keystorePassword);
    }

    /**
     * Class intializer
     * @param File keystorePath File object representing the path to the keystore.
     * If the path does not exist, it will be created.
     * @param char[] keystorePassword Character array of the password.
     * @exception throws IOException, CertificateException, KeyStoreException,
     * NoSuchAlgorithmException
     */
    public ZenKeystoreUtils(File keystorePath, char[] keystorePassword)
    throws IOException, CertificateException, KeyStoreException,
    NoSuchAlgorithmException {
        // Registers the Sun SSL URL handler package and the JSSE provider before the keystore is
        // loaded. `addProvider` skips a provider that is already installed, so building several
        // instances adds it only once.
        System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
        Security.addProvider(new Provider());
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        loadKeystore();
    }

    /**
     * Adds the specified certificate to the Keystore, unless its alias
     * is already present.
     * @param X509Certificate[] certs A certificate array, but only
     * uses the first element of the array.
     *
     * @exception IOException, CertificateException, KeyStoreException,
     * NoSuchAlgorithmException if the Keystore cannot be written to.
     */
    public void addCert(X509Certificate[] certs) throws IOException,
    CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Only the first certificate is used. If its alias is already present, the existing entry
        // is kept and the file is not rewritten.
        String alias = parseCN(certs[0].getSubjectDN().getName());
        if( !containsCert(alias) ) {
            ks.setCertificateEntry(alias, certs[0]);
            storeCerts();
        }
    }

    public String certList() throws KeyStoreException,
    CertificateNotYetValidException, CertificateExpiredException {
        int i = 0;
        // The array is sized to the entry count, and every alias's certificate is collected.
        // Because `printCertInfo` checks validity, one expired or not-yet-valid entry makes the
        // whole listing throw.
        X509Certificate[] certChain = new X509Certificate[ks.size()];
        Enumeration aliases = ks.aliases();
        while( aliases.hasMoreElements() ) {
            certChain[i++] = (X509Certificate)ks.getCertificate((String)aliases.nextElement());
        }
        return printCertInfo(certChain);
    }

    public void certRemove(String alias) throws IOException,
    CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // An unknown alias leaves both the store and the file untouched.
        if( containsCert(alias) ) {
            ks.deleteEntry(alias);
            storeCerts();
        }
    }

    public boolean containsCert(X509Certificate[] certs) {
        return containsCert(parseCN(certs[0].getSubjectDN().getName()));
    }

    public boolean containsCert(String alias) {
        try {
            // A null alias and a keystore error are both treated as absent.
            return alias != null ? ks.containsAlias(alias) : false;
        } catch(KeyStoreException kse) {
            return false;
        }
    }

    /**
     * Utility method to get a certificate from an SSL socket.
     * @param InetAddress addr The address to connect to.
     * @param int port The port number to connect to.
     * @return X509Certificate[] The certificate chain, or null if not available.
     */
    public static X509Certificate[] getSSLCert(InetAddress addr, int port) {
        X509Certificate[] cert = null;
        SSLSocket socket = null;
        try {
            // Builds a TLS context from the "SunJSSE" provider with `ZenTrustManager` as the only
            // trust manager. Any failure in the block makes the method return null.
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, new TrustManager[] {new ZenTrustManager()}, null);

            socket = (SSLSocket)ctx.getSocketFactory().createSocket(addr, port);

            // `getSession` runs the handshake if needed, and the peer chain comes from that
            // session.
            java.security.cert.Certificate[]certs = socket.getSession().getPeerCertificates();
            cert = new X509Certificate[certs.length];
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for(int i = 0; i < cert.length; i++) {
                // Each certificate is re-parsed from its encoded bytes through the X.509 factory
                // to obtain `X509Certificate` objects.
                cert[i]=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
            }
        } catch (Exception e) { 
            return null;
        } finally {
            try {
                // The socket is closed on every path, and errors from closing are ignored.
                if (socket != null) socket.close();
            } catch (IOException e) {}
        }
        return cert;
    }

    private void loadKeystore() throws IOException,
    CertificateException, KeyStoreException, NoSuchAlgorithmException {
        FileInputStream is = null;
        // If the file is missing, the stream stays null. `KeyStore.load` with a null stream
        // creates an empty keystore, which is written to disk only by `storeCerts`.
        if( keystorePath.exists() ) is = new FileInputStream(keystorePath);
        ks = KeyStore.getInstance("JKS");
        ks.load(is, keystorePassword);
        if( is != null ) is.close();
    }

    /**
     * Splits a DN on ',' and '=', strips a leading '.', and compares trimmed tokens to "cn"
     * case-insensitively. The value is not trimmed, and the last CN found wins. For "O=Org,
     * CN=web" the token " CN" matches and "web" is returned; with no CN the result is null.
     */
    private static String parseCN (String cert) {
        StringTokenizer t = new StringTokenizer(cert, ",=");
        String CN = null;
        String token;
        while (t.hasMoreTokens()) {
            token = t.nextToken();
            if (token.startsWith(".")) {
                token = token.substring(1);
            }
            if (token.trim().toLowerCase().compareTo("cn") == 0) {
                CN = t.nextToken();
                // A quoted value is rebuilt by appending tokens until one ends with '"'. The
                // commas are dropped and the quotes kept, so `"Acme, Inc"` becomes `"Acme Inc"`.
                if (CN.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        CN = CN + token;
                        token = t.nextToken();
                    }
                    CN = CN + token;
                }
            }
        }
        return CN;
    }

    /**
     * Gathers the C, ST, L, O, OU and CN values, plus any attribute whose name starts with 'e' as
     * the email. A repeated attribute keeps its last value. Only C and email read a single token;
     * the others rejoin quoted values the way `parseCN` does.
     */
    private static String parseDN (String cert) {
        String DN = new String("");
        StringTokenizer t = new StringTokenizer(cert, ",=");
        String C = null, ST = null, L = null, O = null, OU = null, CN = null,
        email = null, token;
        while (t.hasMoreTokens()) {
            token = t.nextToken();
            if (token.startsWith(".")) {
                token = token.substring(1);
            }
            token = token.trim();
            if (token.toLowerCase().compareTo("o") == 0) {
                O = t.nextToken();
                if (O.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        O = O + token;
                        token = t.nextToken();
                    }
                    O = O + token;
                }
            } else if (token.toLowerCase().compareTo("ou") == 0) {
                OU = t.nextToken();
                if (OU.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        OU = OU + token;
                        token = t.nextToken();
                    }
                    OU = OU + token;
                }
            } else if (token.toLowerCase().compareTo("cn") == 0) {
                CN = t.nextToken();
                if (CN.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        CN = CN + token;
                        token = t.nextToken();
                    }
                    CN = CN + token;
                }
            } else if (token.toLowerCase().compareTo("c") == 0) {
                C = t.nextToken();
            } else if (token.toLowerCase().compareTo("st") == 0) {
                ST = t.nextToken();
                if (ST.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        ST = ST + token;
                        token = t.nextToken();
                    }
                    ST = ST + token;
                }
            } else if (token.toLowerCase().compareTo("l") == 0) {
                L = t.nextToken();
                if (L.startsWith("\"")) {
                    token = t.nextToken();
                    while (!token.endsWith("\"")) {
                        L = L + token;
                        token = t.nextToken();
                    }
                    L = L + token;
                }
            } else if (token.toLowerCase().startsWith("e")) {
                email = t.nextToken();
            }
        }
        // Output order is fixed no matter what order the input uses. For "C=US, CN=web" the result
        // is the Common Name label plus "web", then the Country label plus "US"; attributes that
        // are absent add nothing.
        if (CN != null) DN = DN +res.getString("COMMON_NAME") +CN;
        if (OU != null) DN = DN +res.getString("ORG_UNIT") +OU;
        if (O != null) DN = DN +res.getString("ORG") +O;
        if (L != null) DN = DN +res.getString("LOCALITY") +L;
        if (ST != null) DN = DN +res.getString("STATE") +ST;
        if (C != null) DN = DN +res.getString("COUNTRY") +C;
        if (email != null) DN = DN +res.getString("EMAIL") +email;
        return DN;
    }

    /**
     * Each certificate is checked against the current time first. The first expired or
     * not-yet-valid one throws and discards the text built so far. Each certificate adds its
     * issuer, subject, start and expiry dates, version, and a blank-line separator.
     */
    public static String printCertInfo(X509Certificate[] cert)
    throws CertificateNotYetValidException, CertificateExpiredException {
        String result = "";
        for( int i = 0; i < cert.length; i++ ) {
            cert[i].checkValidity();
            result = result + res.getString("ISSUER_DN") +
            parseDN(cert[i].getIssuerDN().getName());
            result = result + res.getString("SUBJET_DN") +
            parseDN(cert[i].getSubjectDN().getName());
            result = result + res.getString("START_DATE") +
            cert[i].getNotBefore();
            result = result + res.getString("EXPIRE_DATE") +
            cert[i].getNotAfter();
            // `getVersion` gives 3 for a v3 certificate, which prints as "Certificate Version:
            // v3".
            result = result + res.getString("VERSION") +
            new Integer(cert[i].getVersion()).toString();
            result = result  + "\n";
        }
        return result;
    }

    /**
     * Writes the whole in-memory store over the file, protected by the same password used to load
     * it.
     */
    public void storeCerts() throws IOException,
    CertificateException, KeyStoreException, NoSuchAlgorithmException {
        if( !keystorePath.exists() ) {
            // create the containing directories, not the keystore file itself
            File parent = keystorePath.getParentFile();
            if( parent != null ) parent.mkdirs();
        }
        // Opening the stream creates the file if needed and truncates an existing one before the
        // store is written.
        FileOutputStream fos = new FileOutputStream(keystorePath);
        ks.store(fos, keystorePassword);
        fos.close();
    }

}
