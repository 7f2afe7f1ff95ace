/*
 * Exposes the settings of an email device engine as typed getters and setters over the inherited
 * configuration-parameter store, each bound to one ConfigurationParameterKey. Several getters
 * write a default back when the value is missing. Polling frequency, server port and SSL flag do
 * this only while hasValidProtocol holds, but the sender format always does. The default port
 * depends on the stored protocol and SSL flag, so those two should be set before the port is first
 * read. Most text setters pass null on as an empty string, and most also run a length check.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.utility.StringUtility;

/**
 * The view class to configure Email device engine.
 * 
 */

public class EmailDeviceEngineViewImpl extends NodeComponentViewImpl {

	private static final String NO_PROTOCOL = "NONE";
	private final static Integer IMAP_SSL_DEFAULT_PORT = 993;
	private final static Integer POP3_SSL_DEFAULT_PORT = 995;
	private final static Integer POP3_DEFAULT_PORT = 110;
	private final static Integer IMAP_DEFAULT_PORT = 143;
	private final static Integer SMTP_DEFAULT_PORT = 25;
	private final static Integer DEFAULT_POLLING_INTERVAL = 10;
	
	/**
	 * Every instance is typed as SMTP_DEVICE_ENGINE.
	 */
	public EmailDeviceEngineViewImpl() {
		setType(ComponentType.SMTP_DEVICE_ENGINE);
	}

	/**
	 * Get the polling frequency
	 * 
	 * @return
	 */
	public Integer getPollingFrequency() {
		// With no stored value and a protocol other than empty or NONE, 10 is stored and returned;
		// without a valid protocol a missing value stays null.
		Integer polling = getIntValue(ConfigurationParameterKey.MAIL_POLL_INTERVAL);
		if (polling == null && this.hasValidProtocol()) {
			setPollingFrequency(DEFAULT_POLLING_INTERVAL);
			return DEFAULT_POLLING_INTERVAL;
		}		
		return polling;
	}

	/**
	 * Set the polling frequency.
	 * 
	 * @param pollingFrequency
	 * 
	 */
	public void setPollingFrequency(Integer pollingFrequency) {
		// The bounds 10 and null are handed to checkRange, and a null frequency is passed on as an
		// empty string.
		checkRange("Polling Frequency", pollingFrequency, 10, null);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_POLL_INTERVAL,
				pollingFrequency != null ? pollingFrequency.toString() : "");
	}

	/**
	 * Return the domain name.
	 * 
	 * @return
	 */
	public String getEmailDomainName() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_DOMAIN_NAME);
	}

	/**
	 * Set the domain name.
	 * 
	 * @param emailDomainName
	 */
	public void setEmailDomainName(String emailDomainName) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_DOMAIN_NAME, emailDomainName);
	}

	/**
	 * Get the email account.
	 */
	public String getEmailAccount() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_ACCOUNT);
	}

	/**
	 * Set the email account(alias).
	 * 
	 */
	public void setEmailAccount(String emailAccount) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_ACCOUNT, emailAccount);
	}

	public String getCombinedAccountAndDomain() {
		String emailDomainName = getEmailDomainName();
		String email = getEmailAccount();
		if (!StringUtility.isEmptyString(emailDomainName)) {

			// getEmailFormat may store its default of 1 here. Formats 2 and 3 return the bare
			// account, and other formats append the domain, so account "name" with domain "domain"
			// gives "name@domain". An empty domain returns the account alone.
			if(getEmailFormat().intValue()!=2 && getEmailFormat().intValue()!=3)
			{
				email = email+"@" + emailDomainName;
			}						
		}
		return email;
	}

	/**
	 * Set the account and domain name. expected argument would be
	 * "name@domain''.
	 * 
	 * @param email
	 */
	public void setCombinedAccountAndDomain(String email) {
		// Only the first two '@'-separated parts are used, and an empty part leaves that stored
		// value as it was. So "@domain" changes only the domain, and "a@b@c" stores account "a"
		// and domain "b". Without '@' the whole string becomes the account and the domain is set
		// to "".
		if (email.contains("@")) {

			String[] temp = email.split("@");
			if (temp.length > 0 && !StringUtility.isEmptyString(temp[0])) {
				setEmailAccount(temp[0]);
			}
			if (temp.length > 1 && !StringUtility.isEmptyString(temp[1])) {
				setEmailDomainName(temp[1]);
			}
		} else {
			setEmailAccount(email);
			setEmailDomainName("");
		}

	}

	/**
	 * Get the format.Default value is "1".
	 * 
	 * @return
	 */
	public Integer getEmailFormat() {
		// A missing format is stored as 1 on read, whatever the protocol.
		Integer value = getIntValue(ConfigurationParameterKey.MAIL_SENDER_FORMAT);
		if (value != null) {
			return value;
		}
		setEmailFormat(1);
		return 1;
	}

	/**
	 * Set the format.
	 * 
	 * @param emailFormat
	 */
	public void setEmailFormat(Integer emailFormat) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_SENDER_FORMAT,
				emailFormat != null ? emailFormat.toString() : "");
	}

	/**
	 * Get the password.
	 * 
	 * @return
	 */
	public String getPassword() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_PASSWORD);
	}

	/**
	 * Set the password.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		// The bounds null and 200 are passed to checkLength, and a null password is stored as an
		// empty string.
		checkLength("Password", password, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_PASSWORD, password != null ? password : "");

	}

	/**
	 * Get the server address.
	 * 
	 * @return
	 */
	public String getServerAddress() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_SERVER_ADDRESS);
	}

	/**
	 * Set the server address.
	 * 
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress) {
		checkLength("Server Address", serverAddress, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_SERVER_ADDRESS, serverAddress != null ? serverAddress : "");

	}

	/**
	 * Get the server port.
	 * 
	 * @return
	 */
	public Integer getServerPort() {
		// A missing port is filled from getDefaultEmailPort and stored, but only with a valid
		// protocol; the default is computed twice, once to store it and once to return it.
		Integer port = getIntValue(ConfigurationParameterKey.MAIL_SERVER_PORT);
		if (port == null && this.hasValidProtocol()) {
			setServerPort(getDefaultEmailPort());
			return getDefaultEmailPort();
		}
		return port;
	}

	/**
	 * Set the server port.
	 * 
	 * @param serverPort
	 */
	public void setServerPort(Integer serverPort) {
		checkRange("Server Port", serverPort, 1, null);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_SERVER_PORT,
				serverPort != null ? serverPort.toString() : "");
	}

	/**
	 * Get the notification key.
	 * 
	 * @return
	 */
	public String getNotificationKey() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_NOTIFICATION_KEY);
	}

	/**
	 * Set the notification key.
	 * 
	 * @param notificationKey
	 */
	public void setNotificationKey(String notificationKey) {
		checkLength("Notification Key", notificationKey, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_NOTIFICATION_KEY, notificationKey != null ? notificationKey : "");
	}

	/**
	 * Get the protocol.
	 * 
	 * @return
	 */
	public String getProtocol() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_PROTOCOL);
	}

	/**
	 * Set the protocol.
	 * 
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_PROTOCOL, protocol);
	}

	/**
	 * Returns the configured maximum thread count for the device engine.
	 */
	@Override
	public Integer getMaximumThreadCount() {
		// Reads the same DE_MAXIMUM_OUTBOUND_JOBS key that setQueueSize writes, so the two act as
		// one setting.
		return getIntValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
	}

	/**
	 * Sets max outbound threads queue size.
	 */
	public void setQueueSize(Integer queueSize) {
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS,
				queueSize != null ? queueSize.toString() : "");
	}

	/**
	 * Returns the ssl flag. Default value is "False".
	 * 
	 */
	public String getSslFlag() {
		// A stored flag comes back as "true" or "false"; a missing flag reads as "false" and is
		// written as "false" only when the protocol is valid.
		Boolean value = getBooleanValue(ConfigurationParameterKey.MAIL_SSL_FLAG);
		if (value != null) {
			return value.toString();
		}
		if (this.hasValidProtocol()) {
			setSslFlag(Boolean.FALSE.toString());
		}
		return Boolean.FALSE.toString();
	}

	/**
	 * Set the ssl flag. Expected values would be "true" or "false".
	 * 
	 * 
	 */
	public void setSslFlag(String sslFlag) {
		// Boolean.valueOf is true only for "true" in any letter case, so null or any other text
		// stores "false".
		if (Boolean.valueOf(sslFlag)) {
			setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_SSL_FLAG, Boolean.TRUE.toString());
		} else {
			setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_SSL_FLAG, Boolean.FALSE.toString());
		}
	}

	public String getResponseKey() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_RESPONSE_KEY);
	}

	public void setResponseKey(String responseKey) {
		checkLength("Response Key", responseKey, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_RESPONSE_KEY, responseKey != null ? responseKey : "");
	}

	public String getDefaultMessage() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_DEFAULT_MESSAGE);
	}

	public void setDefaultMessage(String defaultMessage) {
		// Unlike the other message setters there is no length check here; null is stored as "".
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_DEFAULT_MESSAGE, defaultMessage != null ? defaultMessage : "");
	}

	public String getChoiceMessage() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_CHOICE_MESSAGE);
	}

	public void setChoiceMessage(String choiceMessage) {
		checkLength("Choice Message", choiceMessage, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_CHOICE_MESSAGE, choiceMessage != null ? choiceMessage : "");
	}

	public String getResponseMessage() {
		return getConfigurationParameterValue(ConfigurationParameterKey.MAIL_RESPONSE_MESSAGE);
	}

	public void setResponseMessage(String responseMessage) {
		checkLength("Response Message", responseMessage, null, 200);
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.MAIL_RESPONSE_MESSAGE, responseMessage != null ? responseMessage : "");
	}

	/**
	 * Returns the default email port based on the protocol and the ssl flag.
	 * 
	 */
	private Integer getDefaultEmailPort() {
		// Reading the SSL flag may itself store "false". "POP" gives 995 with SSL or 110 without,
		// and "IMAP" gives 993 or 143, both matched case-insensitively. Anything else, including
		// null, gives 25, so "imap" with SSL on yields 993.
		boolean sslEnabled = Boolean.parseBoolean(getSslFlag());
		String protocol = getProtocol();
		if (protocol != null && protocol.equalsIgnoreCase("POP")) {
			if (sslEnabled) {
				return POP3_SSL_DEFAULT_PORT;
			} else {
				return POP3_DEFAULT_PORT;
			}
		} else if (protocol != null && protocol.equalsIgnoreCase("IMAP")) {

			if (sslEnabled) {
				return IMAP_SSL_DEFAULT_PORT;
			} else {
				return IMAP_DEFAULT_PORT;
			}
		} else {
			return SMTP_DEFAULT_PORT;
		}
	}

	/**
	 * Null, "" and "NONE" in any letter case count as no protocol; this check decides whether the
	 * getters above write their defaults.
	 */
	private boolean hasValidProtocol() {
		String protocol = this.getProtocol();
		if (protocol == null || protocol.equals(""))
			return false;
		if (protocol.equalsIgnoreCase(NO_PROTOCOL))
			return false;

		return true;
	}
}
