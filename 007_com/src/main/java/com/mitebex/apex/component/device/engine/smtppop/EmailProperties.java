/*
 * Fills the Properties object used to open a mail session, for either a reading server (IMAP or
 * POP3) or an SMTP provider. Property keys and values are kept masked in static fields and
 * unmasked once by decode when the class is initialized. Each setProperties overload takes one of
 * two paths. If SSL is on, it sets an SSL socket factory and a JVM-wide security property.
 * Otherwise it calls setProxy, which keeps the proxy in a static on ProxySocketFactory that is
 * shared across the process. Both overloads then set the timeouts, and one shared instance comes
 * from getInstance.
 */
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
 * Builds the property object for a Session instance
 *
 */
final class EmailProperties extends TelviRoObject
{
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static EmailProperties instance = null;
	/**
	 * Written as the decimal string "120000" under both the plain and the secure timeout key of
	 * the protocol in use.
	 */
	private static final int DEFAULT_TIMEOUT = 120000;//this is 2 minutes
	/**
	 * Each masked key is unmasked and interned here during static initialization, so decode runs
	 * once per constant and not on every call.
	 */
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
	 * Used as it is, without decode, as the value of the process-wide MIME charset system
	 * property.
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
	 * Synchronized, so two threads making the first call at the same time still get one shared
	 * instance.
	 */
	public static synchronized EmailProperties getInstance()
	{
		if (instance == null)
		{
			instance = new EmailProperties();
		}
		return instance;
	}

	/**
	 * @param isRead true to set the IMAP properties, false for POP3
	 */
	void setProperties(
		final EmailEngineSetting engSetting,
		final EmailEngineSettingElement server,
		final boolean isRead,
		final Properties props)
	{
		// Security.setProperty changes a JVM-wide setting, not just props, so it stays in effect
		// after this call for the whole process.
		if (server.isUsingSSL())
		{
			Security.setProperty(
				PRO_SSL_FACTORY_PROVIDER,
				SSL_FACTORY_PROVIDER);
			// Socket-factory fallback is turned off and the factory port is the server's own port.
			// Only the IMAP branch also sets the secure start-TLS key.
			if (isRead)
			{
				props.setProperty(PRO_IMAP_SOCKET_FACTORY, SSL_SOCKET_FACTORY);
				props.setProperty(PRO_IMAP_SOCKET_FACTORY_FALLBACK, FALSE_STR);
				props.setProperty(
					PRO_IMAP_SOCKET_FACTORY_PORT,
					Integer.toString(server.getServerPort()));
				props.setProperty(PRO_IMAPS_START_TLS, TRUE_STR);
			}
			else
			{
				props.setProperty(PRO_POP_SOCKET_FACTORY, SSL_SOCKET_FACTORY);
				props.setProperty(PRO_POP_SOCKET_FACTORY_FALLBACK, FALSE_STR);
				props.setProperty(
					PRO_POP_SOCKET_FACTORY_PORT,
					Integer.toString(server.getServerPort()));
			}
		}
		else
		{
			// Without SSL, the proxy settings decide which socket factory the session uses.
			setProxy(engSetting, engSetting.getProxyPort(), props);
		}
		// Both the plain and the secure timeout keys are set, whether or not SSL was chosen above.
		if (isRead)
		{
			props.setProperty(
				PRO_IMAP_TIMEOUT,
				Integer.toString(DEFAULT_TIMEOUT));
			props.setProperty(
				PRO_IMAPS_TIMEOUT,
				Integer.toString(DEFAULT_TIMEOUT));
		}
		else
		{
			props.setProperty(PRO_POP_TIMEOUT, Integer.toString(DEFAULT_TIMEOUT));
			props.setProperty(
				PRO_POPS_TIMEOUT,
				Integer.toString(DEFAULT_TIMEOUT));
		}
	}

	/**
	 * SMTP counterpart of the reading overload. Here the auth flag also depends on whether the
	 * provider has an account name.
	 */
	void setProperties(
		EmailEngineSetting engSetting,
		final SmtpServiceProvider serviceProvider,
		Properties props)
	{
		if (serviceProvider.isUsingSSL())
		{
			Security.setProperty(
				PRO_SSL_FACTORY_PROVIDER,
				SSL_FACTORY_PROVIDER);
			props.setProperty(PRO_SMTP_SOCKET_FACTORY, SSL_SOCKET_FACTORY);
			props.setProperty(PRO_SMTP_SOCKET_FACTORY_CALLBACK, FALSE_STR);
			props.setProperty(
				PRO_SMTP_SOCKET_FACTORY_PORT,
				Integer.toString(serviceProvider.getServerPort()));
			props.setProperty(PRO_SMTPS_START_TLS, TRUE_STR);
			// Authentication is turned on only when an account is present. For example, an empty
			// account sets the auth key to the false value, and any non-empty account sets it to
			// true.
			if (StringUtility.isEmptyString(serviceProvider.getAccount()))
			{
				props.setProperty(PRO_SMTPS_AUTH, FALSE_STR);
			}
			else
			{
				props.setProperty(PRO_SMTPS_AUTH, TRUE_STR);
			}
		}
		else
		{
		    setProxy(engSetting, serviceProvider.getServerPort(), props);
			if (StringUtility.isEmptyString(serviceProvider.getAccount()))
			{
				props.setProperty(PRO_SMTP_AUTH, FALSE_STR);
			}
			else
			{
				props.setProperty(PRO_SMTP_AUTH, TRUE_STR);
			}
		}
		// Both SMTP and SMTPS timeouts are set on every call, whichever transport is used.
		props.setProperty(PRO_SMTP_TIMEOUT, Integer.toString(DEFAULT_TIMEOUT));
		props.setProperty(
			PRO_SMTPS_TIMEOUT,
			Integer.toString(DEFAULT_TIMEOUT));
		// A system property, so the charset applies to the whole JVM and not only to this props
		// object.
		System.setProperty(PRO_MIME_CHAR_SET, DEFAULT_CHAR_SET_VALUE);
	}

    /** handles proxy setup, if proxy indicated
     */
    private void setProxy(EmailEngineSetting engSetting, int port, Properties props)
    {
        // With no proxy configured, the else branch clears the shared proxy, so a later call with
        // a proxy builds a new one.
        if (engSetting.hasProxy())
        {
            //only set this once
            if (ProxySocketFactory.getGlobalProxy() == null)
            {
                // Built from the address and port, with the login and password appended only when
                // they are non-empty. Because the global proxy is set only while it is null,
                // changed proxy settings take effect only after a call without a proxy has cleared
                // it.
                String proxyString = engSetting.getProxyAddress() + "" + Integer.toString(engSetting.getProxyPort());
                if (!StringUtility.isEmptyString(engSetting.getProxyLoginID()))
                {
                    proxyString += "" + engSetting.getProxyLoginID();
                }
                if (!StringUtility.isEmptyString(engSetting.getProxyPassword()))
                {
                    proxyString += "" + engSetting.getProxyPassword();
                }
                //only do this once
                ProxySocketFactory.setGlobalProxy(CProxy.parseProxy(proxyString));
            }
            // All three protocol factory keys point to ProxySocketFactory, whichever protocol the
            // caller is configuring.
            String proxyClass = ProxySocketFactory.class.getName();
            props.setProperty(PRO_SMTP_SOCKET_FACTORY, proxyClass);
            props.setProperty(PRO_POP_SOCKET_FACTORY, proxyClass);
            props.setProperty(PRO_IMAP_SOCKET_FACTORY, proxyClass);
            logInfo(LogMessages.SERVER_VIA_PROXY, new Object[] {engSetting.getProxyAddress(), engSetting.getProxyPort(), engSetting.getProxyLoginID()});
        }
        else
        {
            // Clearing the static proxy affects every other user of ProxySocketFactory in the
            // process, not just this props.
            ProxySocketFactory.setGlobalProxy(null);
        }
    }

    /** reverses the XOR masking of the stored property names
     */
    private static String decode(final String string)
    {
        // Each character is XORed with one of five keys, chosen by its position i % 5. For
        // example, index 7 uses 7 % 5 = 2, which gives 121. Interning makes equal keys share one
        // instance.
        final char[] value = string.toCharArray();
        int i = 0;
        do
        {
            switch (i % 5)
            {
                case 0 :
                    value[i] ^= 74;
                    break;
                case 1 :
                    value[i] ^= 27;
                    break;
                case 2 :
                    value[i] ^= 121;
                    break;
                case 3 :
                    value[i] ^= 107;
                    break;
                default :
                    value[i] ^= 94;
                    break;
            }
            i++;
        }
        while (i < value.length);
        return new String(value).intern();
    }

}
