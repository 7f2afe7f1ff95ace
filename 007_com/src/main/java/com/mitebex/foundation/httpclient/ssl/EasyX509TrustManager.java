/*
 * Implements an X509TrustManager that passes every trust decision to the first trust manager the
 * platform's default TrustManagerFactory gives for the supplied keystore. Server checks first log
 * each certificate in the chain at debug level and then delegate; client checks and the accepted
 * issuers go straight to the delegate.
 */
package com.mitebex.foundation.httpclient.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasyX509TrustManager implements X509TrustManager {

    private X509TrustManager standardTrustManager = null;

    private static final Log LOG;

    /**
     * A null keystore makes the factory use the platform's default trust store. The first manager
     * is cast to X509TrustManager, so a factory whose first manager has another type throws
     * ClassCastException here.
     */
    public EasyX509TrustManager(KeyStore keystore)
            throws NoSuchAlgorithmException, KeyStoreException {
        super();
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        // An empty manager array is reported as NoSuchAlgorithmException with the message in
        // strings[0].
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException(strings[0]);
        }
        this.standardTrustManager = (X509TrustManager) trustmanagers[0];
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        this.standardTrustManager.checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        // Logs only when debug is on and a chain is present, writing each certificate with its
        // index. The delegate still decides afterwards, so a rejected chain throws
        // CertificateException after it has been logged.
        if ((certificates != null) && LOG.isDebugEnabled()) {
            LOG.debug(strings[2]);
            for (int c = 0; c < certificates.length; c++) {
                LOG.debug(new StringBuilder(strings[1]).append(c)
                        .append(strings[3]).append(certificates[c])
                        .toString());
            }
        }
        this.standardTrustManager.checkServerTrusted(certificates, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }

    private static final String[] strings;
    static {
        // Both fields are set here before any instance exists, so the constructor and
        // checkServerTrusted can rely on them.
        strings = new String[] { decode(""), decode(""), decode(""), decode("") };
        LOG = LogFactory.getLog(EasyX509TrustManager.class);
    }

    // Reverses the XOR masking applied to the class's string constants.
    private static String decode(String s) {
        // The mask repeats every five positions, so index 5 uses the same mask as index 0.
        // Interning makes equal results share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
