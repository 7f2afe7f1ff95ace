/*
 * Holds the settings of an email engine: a Configuration tagged with the SMTP protocol, plus a
 * socket proxy read from it. The proxy is parsed once, when the configuration is stored, and kept
 * in a field that the proxy getters and the hasProxy and hasAuthentication checks read.
 * Per-account elements are rebuilt from the configuration on every call to getElementSettings, and
 * checkData validates that freshly built list. isElementChanged reports whether a configuration
 * holds any of the mail keys, so callers can tell whether the email elements need rebuilding.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * EngineSetting configuration for Email (SMTP, POP3) engines.
 * 
 * @see super
 */
public final class EmailEngineSetting extends EngineSetting {
    /** Serial version ID */
    private static final long serialVersionUID = 8802610532174303496L;
    /** SocketProxy. */
    private SocketProxy proxy;

    /**
     * Constructor for taking the Configuration settings for the Email Engine.
     * 
     * @param settings
     */
    public EmailEngineSetting(Configuration settings) {
        // The category is SMTP for every instance; each element's own protocol comes from
        // MAIL_PROTOCOL instead.
        setProtocolCategory(MessageProtocol.SMTP);
        setSettings(settings);
    }

    @Override
    protected void setSettings(Configuration clobValues) {
        // The superclass must store the configuration first, because getSocketProxy reads through
        // getSettings(). In the reverse order the proxy would come from the previous
        // configuration, or fail on a null one.
        super.setSettings(clobValues);
        // The proxy stays null when the proxy key is absent. Because it is cached, later edits to
        // the proxy entry are not seen until setSettings runs again.
        this.proxy = this
                .getSocketProxy(ConfigurationParameterKey.MAIL_SOCKET_PROXY_XML_DESCRIPTION);
    }

    /**
     * @return Returns the proxy address.
     */
    public String getProxyAddress() {
        // With no proxy configured, the address is null rather than an empty string.
        if (this.proxy != null) {
            return this.proxy.getAddress();
        } else {
            return null;
        }
    }

    /**
     * @return Returns the proxy port.
     */
    public int getProxyPort() {
        if (this.proxy != null) {
            return this.proxy.getPort();
        } else {
            // -1 marks "no proxy", since an int has no null.
            return -1;
        }
    }

    /**
     * @return Returns the proxy login id.
     */
    public String getProxyLoginID() {
        if (this.proxy != null) {
            return this.proxy.getLogin();
        } else {
            // No proxy means no login, which hasAuthentication reads as false.
            return null;
        }
    }

    /**
     * @return Returns the proxy password.
     */
    public String getProxyPassword() {
        if (this.proxy != null) {
            return this.proxy.getPassword();
        } else {
            // Like the login, the password is null when no proxy was configured.
            return null;
        }
    }

    /**
     * Only the presence of keys is tested, not their values. Any one of the fifteen mail keys,
     * including the proxy description and the SSL flag, makes this true. The Configuration passed
     * in must not be null.
     */
    public boolean isElementChanged(Configuration settings) {
        return settings
                .containsKey(ConfigurationParameterKey.MAIL_ACCOUNT)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_DOMAIN_NAME)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_PASSWORD)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_POLL_INTERVAL)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_SERVER_ADDRESS)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_SERVER_PORT)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_PROTOCOL)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_SENDER_FORMAT)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_CHOICE_MESSAGE)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_DEFAULT_MESSAGE)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_NOTIFICATION_KEY)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_RESPONSE_KEY)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_SOCKET_PROXY_XML_DESCRIPTION)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_RESPONSE_MESSAGE)
                || settings
                        .containsKey(ConfigurationParameterKey.MAIL_SSL_FLAG);
    }

    /**
     * Build and return a List of EmailEngineSettingElements for each type of
     * comm engine that has it's own Email configuration. (Type meaning POP3 or
     * SMTP).
     * 
     * @return List
     */
    public List<EmailEngineSettingElement> getElementSettings() {
        // A new list is built on each call, so changing it does not affect the stored
        // configuration.
        List<EmailEngineSettingElement> elements = new ArrayList<EmailEngineSettingElement>();

        // MAIL_ACCOUNT sets how many elements there are. With no account parameter the result is
        // an empty list, not null.
        ConfigurationParameter accounts = this
                .getSettings()
                .get(ConfigurationParameterKey.MAIL_ACCOUNT);
        if (accounts != null) {
            // Every other mail parameter is read as a list parallel to the accounts, by the same
            // index. With two accounts, element 0 takes value 0 of the domain, password and so on,
            // and element 1 takes value 1.
            for (int i = 0; i < accounts.quantity(); i++) {
                EmailEngineSettingElement element = new EmailEngineSettingElement();
                element.setAccount(accounts.getValue(i));

                // When a parameter is absent, the element's matching field is left at the
                // element's default. The same applies to each lookup below.
                ConfigurationParameter elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_DOMAIN_NAME);
                if (elementParam != null) {
                    element.setDomainName(elementParam.getValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_PASSWORD);
                if (elementParam != null) {
                    element.setPassword(elementParam.getValue(i));
                }

                elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_POLL_INTERVAL);
                if (elementParam != null) {
                    // The poll interval is read as an int at the account's index.
                    element.setPollFrquency(elementParam.getIntValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_SERVER_ADDRESS);
                if (elementParam != null) {
                    element.setServerAddress(elementParam.getValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_SERVER_PORT);
                if (elementParam != null) {
                    // The port is read as an int, unlike the address, which is read as text.
                    element.setServerPort(elementParam.getIntValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_PROTOCOL);
                if (elementParam != null) {
                    element.setType(elementParam.getValue(i));
                }

                elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_SSL_FLAG);
                if (elementParam != null) {
                    // The SSL flag is read per account as a boolean.
                    element.setUsingSSL(elementParam.getBooleanValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_SENDER_FORMAT);
                if (elementParam != null) {
                    // The sender format is stored as an int, not text.
                    element.setSenderFormat(elementParam.getIntValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_NOTIFICATION_KEY);
                if (elementParam != null) {
                    element.setNotificationKey(elementParam.getValue(i));
                }

                elementParam = this.getSettings().get(
                        ConfigurationParameterKey.MAIL_RESPONSE_KEY);
                if (elementParam != null) {
                    element.setResponseKey(elementParam.getValue(i));
                }

                elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_RESPONSE_MESSAGE);
                if (elementParam != null) {
                    element.setResponseMessage(elementParam.getValue(i));
                }

                elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_DEFAULT_MESSAGE);
                if (elementParam != null) {
                    element.setDefaultMessage(elementParam.getValue(i));
                }

                elementParam = this
                        .getSettings()
                        .get(ConfigurationParameterKey.MAIL_CHOICE_MESSAGE);
                if (elementParam != null) {
                    element.setChoiceMessage(elementParam.getValue(i));
                }
                // The element is added only after all its fields are filled, so the list order
                // follows the account order.
                elements.add(element);
            }
        }

        // The list is empty when no accounts are configured.
        return elements;
    }

    /**
     * Method for determining if the primary email engine configuration settings
     * has proxy from the clob settings.
     * 
     * @return true/false
     */
    public boolean hasProxy() {
        // This reads the proxy cached by setSettings, not the configuration's current proxy entry.
        return !StringUtility.isEmptyString(this.getProxyAddress());
    }

    /**
     * Method for determining if the primary email engine configuration settings
     * has authentication from the clob settings.
     * 
     * @return Returns true if a proxy login id is provided, false otherwise
     */
    public boolean hasAuthentication() {

        // A login of only spaces still counts, since only its length is tested; the password is
        // never checked.
        if (this.getProxyLoginID() != null
                && this.getProxyLoginID().length() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void checkData() throws TelviRoInvalidDataException {
        // Validation runs on elements built fresh from the current configuration, so a
        // configuration with no accounts passes.
        this.checkElements();
    }

    /**
     * Validation method.
     * 
     * @throws TelviRoInvalidDataException
     */
    private void checkElements() throws TelviRoInvalidDataException {
        // The first element whose checkData throws stops the loop, so later elements are not
        // checked.
        for (EmailEngineSettingElement setting : this.getElementSettings()) {
            if (setting == null) {
                throw new TelviRoInvalidDataException(this
                        .logString(LogMessages.EMAIL_NULL_ELE_ERROR, new Object[0]));
            }
            setting.checkData();
        }
    }

    @Override
    public EngineSetting clone() {
        // The constructor re-reads the proxy from the copied configuration, rather than reusing
        // this instance's proxy field.
        return new EmailEngineSetting((Configuration) this.getSettings()
                .clone());
    }
}
