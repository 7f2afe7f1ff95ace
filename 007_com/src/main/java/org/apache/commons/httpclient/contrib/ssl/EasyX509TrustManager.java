/*
 * Wraps the platform's default X509 trust manager and delegates client checks, server checks and
 * accepted issuers to it. The constructor builds a TrustManagerFactory with the default algorithm
 * from the given keystore and keeps its first trust manager. A server check optionally logs each
 * certificate at debug level, then checks the validity dates of a one-certificate chain, then
 * delegates. The static block builds the strings used by the logging and by the constructor's
 * exception.
 */
package org.apache.commons.httpclient.contrib.ssl;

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

/**
 * <p>
 * EasyX509TrustManager checks server certificates with the default
 * {@link X509TrustManager}.
 * </p>
 */
public class EasyX509TrustManager implements X509TrustManager {

    /** Log object for this class. */
    private static final Log LOG = LogFactory
            .getLog(EasyX509TrustManager.class);

    /**
     * Set once by the constructor; every check method delegates to it, so it must be non-null
     * before any check runs.
     */
    private X509TrustManager standardTrustManager = null;

    /**
     * Constructor for EasyX509TrustManager.
     */
    public EasyX509TrustManager(KeyStore keystore)

    throws NoSuchAlgorithmException, KeyStoreException {
        super();
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // A null keystore makes the factory use its default trust material, which is what
        // EasySSLProtocolSocketFactory passes.
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        // Failing here keeps the object from ever being built with no delegate.
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException(strings[3]);
        }
        // The cast throws ClassCastException if the factory's first trust manager is not an
        // X509TrustManager.
        this.standardTrustManager = (X509TrustManager) trustmanagers[0];

    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],
     *      String authType)
     */
    public void checkClientTrusted(X509Certificate[] certificates,
            String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],
     *      String authType)
     */
    public void checkServerTrusted(X509Certificate[] certificates,
            String authType) throws CertificateException {
        // Logging is skipped for a null array or when debug is off; the delegate still receives
        // the array as given.
        if ((certificates != null) && LOG.isDebugEnabled()) {
            LOG.debug(strings[0]);
            for (int c = 0; c < certificates.length; c++) {
                LOG.debug(strings[2] + c + strings[1]

                + certificates[c]);
                // When counter is nonzero, only the certificate at index 0 is logged; when it is
                // zero, every certificate is logged.
                if (counter != 0)
                    break;
            }
        }

        // a single (self-signed) certificate must be within its validity period and trusted like any chain
        if ((certificates != null) && (certificates.length == 1)) {
            // A date failure throws a CertificateException subclass, so the delegate is never
            // consulted.
            certificates[0].checkValidity();
        }
        standardTrustManager.checkServerTrusted(certificates, authType);

    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }

    /**
     * Public and static, so one value is shared by all instances; only the logging loop reads it.
     */
    public static int counter;

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "" };
        String[] strs = new String[encoded.length];
        // Each entry is decoded on its own, and the key position restarts at zero for each string.
        for (int i = 0; i < encoded.length; i++) {
            char[] a = encoded[i].toCharArray();
            // each character is XORed with a key that cycles every five positions
            for (int j = 0; j < a.length; j++) {
                int key;
                // The key depends only on the position within the string; for example j = 7 gives
                // 7 % 5 = 2, so key 0x48.
                switch (j % 5) {
                case 0:
                    key = 0x49;
                    break;
                case 1:
                    key = 0x0B;
                    break;
                case 2:
                    key = 0x48;
                    break;
                case 3:
                    key = 0x67;
                    break;
                default:
                    key = 0x04;
                }
                a[j] ^= key;
            }
            strs[i] = new String(a).intern();
        }
        strings = strs;
    }
}
