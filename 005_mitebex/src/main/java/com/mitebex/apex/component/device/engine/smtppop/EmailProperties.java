package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.ProxySocketFactory;
import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.foundation.utility.StringUtility;

import java.security.Security;
import java.util.Properties;

import socks.CProxy;

/**
 * Description: This java class sets the properties of the Smtp/Imap/Pop
 * servers, such as the timeout time, the ssl factory and the proxy.
 */

final class EmailProperties extends TelviRoObject {
    /**
     * Default timeout in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 3 * 40 * 1000;

    // Property names and values, stored encoded and decoded at class
    // initialization.
    private static final String PRO_SMTPS_START_TLS = decode("");

    private static final String PRO_IMAPS_START_TLS = decode("");

    private static final String PRO_SMTP_AUTH = decode("");

    private static final String PRO_SMTPS_AUTH = decode("");

    private static final String PRO_SMTP_TIMEOUT = decode("");

    private static final String PRO_SMTPS_TIMEOUT = decode("");

    private static final String PRO_IMAP_TIMEOUT = decode("");

    private static final String PRO_IMAPS_TIMEOUT = decode("");

    private static final String PRO_POP_TIMEOUT = decode("");

    private static final String PRO_POPS_TIMEOUT = decode("");

    private static final String PRO_MIME_CHAR_SET = decode("");

    /**
     * The default value for the service's character set option.
     */
    public static final String DEFAULT_CHAR_SET_VALUE = "";

    private static final String PRO_SSL_FACTORY_PROVIDER = decode("");

    private static final String SSL_FACTORY_PROVIDER = decode("");

    private static final String SSL_SOCKET_FACTORY = decode("");

    private static final String PRO_IMAP_SOCKET_FACTORY = decode("");

    private static final String PRO_IMAP_SOCKET_FACTORY_FALLBACK = decode("");

    private static final String PRO_IMAP_SOCKET_FACTORY_PORT = decode("");

    private static final String PRO_POP_SOCKET_FACTORY = decode("");

    private static final String PRO_POP_SOCKET_FACTORY_FALLBACK = decode("");

    private static final String PRO_POP_SOCKET_FACTORY_PORT = decode("");

    private static final String PRO_SMTP_SOCKET_FACTORY = decode("");

    private static final String PRO_SMTP_SOCKET_FACTORY_CALLBACK = decode("");

    private static final String PRO_SMTP_SOCKET_FACTORY_PORT = decode("");

    private static final String FALSE_STR = decode("");

    private static final String TRUE_STR = decode("");

    /**
     * The singleton instance of this class.
     */
    private static EmailProperties instance;

    /**
     * Returns the singleton instance of this class.
     * 
     * @return the singleton instance of this class.
     */
    public static synchronized EmailProperties getInstance() {
        if (instance == null) {
            instance = new EmailProperties();
        }
        return instance;
    }

    /**
     * Set the properties for the Imap/Pop server: if SSL is used, set the
     * ssl factory, fall back and port properties, otherwise set the proxy;
     * also set the timeout values for pop or Imap servers.
     * 
     * @param engineSettings
     *            the details of the engine
     * @param server
     *            the details of the server
     * @param isIMAP
     *            whether the server is an IMAP server
     * @param properties
     *            the mail properties to set
     */
    void setProperties(final EmailEngineSetting engineSettings,
            final EmailEngineSettingElement server,
            final boolean isIMAP,
            final Properties properties) {
        if (server.isUsingSSL()) {
            // Set this property for the whole system.
            Security.setProperty(PRO_SSL_FACTORY_PROVIDER,
                    SSL_FACTORY_PROVIDER);

            // Set certain mail properties for the SSL socket factory.
            if (isIMAP) {
                // Use the SSL socket factory.
                properties.setProperty(PRO_IMAP_SOCKET_FACTORY,
                        SSL_SOCKET_FACTORY);

                // Set the socket factory fallback option.
                properties.setProperty(PRO_IMAP_SOCKET_FACTORY_FALLBACK,
                        FALSE_STR);

                // Use the port specified by the server.
                properties.setProperty(PRO_IMAP_SOCKET_FACTORY_PORT,
                        Integer.toString(server.getServerPort()));

                properties.setProperty(PRO_IMAPS_START_TLS, TRUE_STR);
            } else {
                // Use the SSL socket factory.
                properties.setProperty(PRO_POP_SOCKET_FACTORY,
                        SSL_SOCKET_FACTORY);

                // Set the socket factory fallback option.
                properties.setProperty(PRO_POP_SOCKET_FACTORY_FALLBACK,
                        FALSE_STR);

                // Use the port specified by the server.
                properties.setProperty(PRO_POP_SOCKET_FACTORY_PORT,
                        Integer.toString(server.getServerPort()));
            }
        } else {
            setProxy(engineSettings,
                    engineSettings.getProxyPort(),
                    properties);
        }

        if (isIMAP) {
            // IMAP...
            properties.setProperty(PRO_IMAP_TIMEOUT,
                    Integer.toString(DEFAULT_TIMEOUT));
            properties.setProperty(PRO_IMAPS_TIMEOUT,
                    Integer.toString(DEFAULT_TIMEOUT));
        } else {
            // POP...
            properties.setProperty(PRO_POP_TIMEOUT,
                    Integer.toString(DEFAULT_TIMEOUT));
            properties.setProperty(PRO_POPS_TIMEOUT,
                    Integer.toString(DEFAULT_TIMEOUT));
        }
    }

    /**
     * Set the properties for the SMTP service: if SSL is used, set the ssl
     * factory, fall back and port properties, otherwise set the proxy; also
     * set the authentication option and the timeout values for smtp server.
     * 
     * @param engineSettings
     *            the details of the engine
     * @param smtpProvider
     *            the details of the server
     * @param properties
     *            the mail properties to set
     */
    void setProperties(final EmailEngineSetting engineSettings,
            final SmtpServiceProvider smtpProvider,
            final Properties properties) {
        if (smtpProvider.isUsingSSL()) {
            // Set this property for the whole system.
            Security.setProperty(PRO_SSL_FACTORY_PROVIDER,
                    SSL_FACTORY_PROVIDER);

            // Set certain mail properties for the SSL socket factory.

            // Use the SSL socket factory.
            properties.setProperty(PRO_SMTP_SOCKET_FACTORY,
                    SSL_SOCKET_FACTORY);

            // Set the socket factory fallback option.
            properties.setProperty(PRO_SMTP_SOCKET_FACTORY_CALLBACK,
                    FALSE_STR);

            // Use the port specified by the server.
            properties.setProperty(PRO_SMTP_SOCKET_FACTORY_PORT,
                    Integer.toString(smtpProvider.getServerPort()));

            properties.setProperty(PRO_SMTPS_START_TLS, TRUE_STR);

            if (StringUtility.isEmptyString(smtpProvider.getAccount())) {
                // If a smtp account is not provided, then do not perform smtp
                // authentication.
                properties.setProperty(PRO_SMTPS_AUTH, FALSE_STR);

                properties.setProperty(PRO_SMTP_TIMEOUT,
                        Integer.toString(DEFAULT_TIMEOUT));
                properties.setProperty(PRO_SMTPS_TIMEOUT,
                        Integer.toString(DEFAULT_TIMEOUT));

                System.setProperty(PRO_MIME_CHAR_SET,
                        DEFAULT_CHAR_SET_VALUE);

                return;
            }

            // An account is specified, so enable authentication.
            properties.setProperty(PRO_SMTPS_AUTH, TRUE_STR);
        } else {
            setProxy(engineSettings, smtpProvider.getServerPort(), properties);

            if (StringUtility.isEmptyString(smtpProvider.getAccount())) {
                String isNeedSMTPAuth = FALSE_STR;
                // If a smtp account is not provided, then do not perform smtp
                // authentication.
                properties.setProperty(PRO_SMTP_AUTH, isNeedSMTPAuth);
            } else {
                // the account name is provided, so we need to perform
                // SMTP authentication.
                properties.setProperty(PRO_SMTP_AUTH, TRUE_STR);
            }
        }
        properties.setProperty(PRO_SMTP_TIMEOUT,
                Integer.toString(DEFAULT_TIMEOUT));
        properties.setProperty(PRO_SMTPS_TIMEOUT,
                Integer.toString(DEFAULT_TIMEOUT));

        System.setProperty(PRO_MIME_CHAR_SET, DEFAULT_CHAR_SET_VALUE);
    }

    /**
     * Set the proxy socket factory in the mail properties if the proxy is
     * available from the engine setting parameters; the global proxy is set
     * first if none is set yet. Without a proxy, the global proxy is cleared.
     * 
     * @param settings
     *            the settings of the engine to get the proxy information
     * @param serverPort
     *            a port number; not used
     * @param properties
     *            the mail properties to set
     */
    private void setProxy(final EmailEngineSetting settings,
            final int serverPort,
            final Properties properties) {
        if (settings.hasProxy()) {
            if (ProxySocketFactory.getGlobalProxy() == null) {
                StringBuilder sb = new StringBuilder("");
                sb.append(settings.getProxyAddress());
                sb.append("");
                sb.append(Integer.toString(settings.getProxyPort()));
                if (!StringUtility.isEmptyString(settings.getProxyLoginID())) {
                    sb.append("");
                    sb.append(settings.getProxyLoginID());
                }
                if (!StringUtility
                        .isEmptyString(settings.getProxyPassword())) {
                    sb.append("");
                    sb.append(settings.getProxyPassword());
                }
                String proxystring = sb.toString();
                ProxySocketFactory.setGlobalProxy(CProxy
                        .parseProxy(proxystring));
            }
            String socketFactory = ProxySocketFactory.class.getName();
            properties.setProperty(PRO_SMTP_SOCKET_FACTORY, socketFactory);
            properties.setProperty(PRO_POP_SOCKET_FACTORY, socketFactory);
            properties.setProperty(PRO_IMAP_SOCKET_FACTORY, socketFactory);

            Object[] parms = new Object[] {settings.getProxyAddress(),
                    settings.getProxyPort(), settings.getProxyLoginID()};
            logInfo(LogMessages.SERVER_VIA_PROXY, parms);
        } else {
            ProxySocketFactory.setGlobalProxy(null);
        }
    }

    /**
     * Decodes an encoded string constant.
     * 
     * @param s
     *            the encoded string
     * @return the decoded, interned string
     */
    private static String decode(final String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
