/*
 * Holds the settings for an email engine (mail server address, port, account, password, SSL flag,
 * poll interval, sender address format and several key and message texts) and validates them.
 * checkData is the validation step. When the type equals NONE_TYPE it checks nothing. Otherwise it
 * corrects a too-small poll interval in place and throws TelviRoInvalidDataException at the first
 * missing or out-of-range server field. Static helpers test an address string against one of three
 * precompiled patterns, and a static block sets the type constants and compiles those patterns
 * when the class loads.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailEngineSettingElement extends TelviRoObject implements Serializable {
    private static final long serialVersionUID = 3114610827409121846L;

    /**
     * These three values are the only ones checkData accepts for senderFormat, and a new element
     * starts with SENDER_USER_DOMAIN.
     */
    public static final int SENDER_USER_DOMAIN = 1;
    public static final int SENDER_USER = 2;
    public static final int SENDER_USER_QUOTED = 3;

    public static final String EMAIL_FORMAT_WITH_DOMAIN_REGEX = "";
    /**
     * Compiled once in the static block from EMAIL_FORMAT_WITH_DOMAIN_REGEX and reused by every
     * matchesEmailUserDomain call, so no call recompiles the expression.
     */
    public static final Pattern EMAIL_FORMAT_WITH_DOMAIN_REGEX_PATTERN;

    public static final String EMAIL_FORMAT_USER_REGEX = "";
    public static final Pattern EMAIL_FORMAT_USER_REGEX_PATTERN;

    public static final String EMAIL_FORMAT_USER_QUOTE_REGEX = "";
    public static final Pattern EMAIL_FORMAT_USER_QUOTE_REGEX_PATTERN;

    /**
     * checkData replaces a poll frequency below MIN_POLL_FREQUENCY with this default instead of
     * rejecting it.
     */
    private static final int DEFAULT_POLL_FREQUENCY = 30;
    private static final int MIN_POLL_FREQUENCY = 10;
    /**
     * Blank finals with no initializer here; the static block assigns each of them exactly once,
     * through decode.
     */
    private static final String DEFAULT_TYPE;
    private static final String NONE_TYPE;

    private int pollFrquency = DEFAULT_POLL_FREQUENCY;
    /**
     * Reading DEFAULT_TYPE here is fine because class initialization, including the static block,
     * finishes before any instance is constructed.
     */
    private String type = DEFAULT_TYPE;
    private String notificationKey;
    private String responseKey;
    private String defaultMessage;
    private String responseMessage;
    private String choiceMessage;

    private static final int DEFAULT_PORT = 25;
    private String serverAddress;
    /**
     * Starts at DEFAULT_PORT; checkData rejects zero or negative ports but sets no upper bound.
     */
    private int serverPort = DEFAULT_PORT;
    private String domainName;
    private String account;
    private String password;
    private boolean usingSSL;
    private int senderFormat = SENDER_USER_DOMAIN;

    /**
     * @return the domainName
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * @param domainName
     *            the domainName to set
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * @return the serverAddress
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @param serverAddress
     *            the serverAddress to set
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * @return the serverPort
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * @param serverPort
     *            the serverPort to set
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * @param account
     *            the account to set
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the usingSSL
     */
    public boolean isUsingSSL() {
        return usingSSL;
    }

    /**
     * @param usingSSL
     *            the usingSSL to set
     */
    public void setUsingSSL(boolean usingSSL) {
        this.usingSSL = usingSSL;
    }

    /**
     * @return the pollFrquency
     */
    public int getPollFrquency() {
        return pollFrquency;
    }

    /**
     * @param pollFrquency
     *            the pollFrquency to set
     */
    public void setPollFrquency(int pollFrquency) {
        // Stores any value unchecked; a frequency below MIN_POLL_FREQUENCY is only corrected
        // later, when checkData runs.
        this.pollFrquency = pollFrquency;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the notificationKey
     */
    public String getNotificationKey() {
        return notificationKey;
    }

    /**
     * @param notificationKey
     *            the notificationKey to set
     */
    public void setNotificationKey(String notificationKey) {
        this.notificationKey = notificationKey;
    }

    /**
     * @return the responseKey
     */
    public String getResponseKey() {
        return responseKey;
    }

    /**
     * @param responseKey
     *            the responseKey to set
     */
    public void setResponseKey(String responseKey) {
        this.responseKey = responseKey;
    }

    /**
     * @return the choiceMessage
     */
    public String getChoiceMessage() {
        return choiceMessage;
    }

    /**
     * @param choiceMessage
     *            the choiceMessage to set
     */
    public void setChoiceMessage(String choiceMessage) {
        this.choiceMessage = choiceMessage;
    }

    /**
     * @return the defaultMessage
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * @param defaultMessage
     *            the defaultMessage to set
     */
    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /**
     * @return the resposeMessage
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @param responseMessage
     *            the responseMessage to set
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public static boolean matchesEmailUserDomain(String email) {
        return matchesEmail(email, EMAIL_FORMAT_WITH_DOMAIN_REGEX_PATTERN);
    }

    public static boolean matchesEmailUser(String email) {
        return matchesEmail(email, EMAIL_FORMAT_USER_REGEX_PATTERN);
    }

    public static boolean matchesEmailUserQuote(String email) {
        return matchesEmail(email, EMAIL_FORMAT_USER_QUOTE_REGEX_PATTERN);
    }

    /**
     * Returns false instead of throwing for a null or empty address or a null pattern. matches()
     * must consume the whole string, so an address followed by extra text does not match.
     */
    private static boolean matchesEmail(String email, Pattern emailRegexPattern) {
        if (StringUtility.isEmptyString(email) || emailRegexPattern == null) {
            return false;
        }
        return emailRegexPattern.matcher(email).matches();
    }

    /**
     * Overloads equals with this type as parameter rather than overriding equals(Object), so it
     * applies only where the argument's static type is EmailEngineSettingElement. Type, server
     * address, account and notification key compare case-insensitively, while password compares
     * exactly. The String fields read on this element must be non-null. Poll frequency, domain,
     * sender format and the message texts are not compared.
     */
    public boolean equals(EmailEngineSettingElement element) {
        if (element == null) {
            return false;
        }

        return this.type.equalsIgnoreCase(element.type) && this.getServerAddress().equalsIgnoreCase(element.getServerAddress()) && this.getServerPort() == element.getServerPort()
                && this.getAccount().equalsIgnoreCase(element.getAccount()) && this.getPassword().equals(element.getPassword()) && this.isUsingSSL() == element.isUsingSSL()
                && this.getNotificationKey().equalsIgnoreCase(element.getNotificationKey());

    }

    /**
     * The checks run in a fixed order and stop at the first failure, so an element with both an
     * empty server address and an empty account reports only the server address.
     */
    public void checkData() throws TelviRoInvalidDataException {

        if (!StringUtility.isEmptyString(this.getType()) && this.getType().equalsIgnoreCase(NONE_TYPE)) {
            // nothing to check for the none type
        }
        else {

            if (this.getPollFrquency() < MIN_POLL_FREQUENCY) {
                // Logs the bad value, the minimum and the default, then repairs the field; for
                // example, a poll frequency of 5 is logged and becomes 30, and validation
                // continues.
                logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, this.getPollFrquency(), MIN_POLL_FREQUENCY, DEFAULT_POLL_FREQUENCY);
                this.setPollFrquency(DEFAULT_POLL_FREQUENCY);
            }
            if (StringUtility.isEmptyString(this.getServerAddress())) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_EMPTY_SER_ERROR));
            }

            if (this.getServerPort() <= 0) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_INVALID_PORT_ERROR));
            }

            if (StringUtility.isEmptyString(this.getAccount())) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_EMPTY_ACC_ERROR));
            }
            if (StringUtility.isEmptyString(this.getPassword())) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_EMPTY_PASSWORD_ERROR));
            }

            // Any int other than the three SENDER_ constants fails; for example, a sender format
            // of 0 or 4 throws.
            if (this.getSenderFormat() != SENDER_USER_DOMAIN && this.getSenderFormat() != SENDER_USER && this.getSenderFormat() != SENDER_USER_QUOTED) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_INVALID_SENDER_FORMAT));
            }

        }

    }

    public int getSenderFormat() {
        return senderFormat;
    }

    public void setSenderFormat(int senderFormat) {
        this.senderFormat = senderFormat;
    }

    static {
        // Runs once at class load; the type constants must be set here before any instance copies
        // DEFAULT_TYPE into its type field.
        NONE_TYPE = decode("");
        DEFAULT_TYPE = decode("");
        EMAIL_FORMAT_WITH_DOMAIN_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_WITH_DOMAIN_REGEX);
        EMAIL_FORMAT_USER_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_USER_REGEX);
        EMAIL_FORMAT_USER_QUOTE_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_USER_QUOTE_REGEX);
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String str) {
        // Works on a copy of the characters; the key at each index depends only on len % 5, so
        // index 7 uses the same key as index 2.
        char[] c1 = str.toCharArray();
        for (int len = 0; len < c1.length; len++) {
            int key;
            switch (len % 5) {
            case 0:
                key = 51;
                break;
            case 1:
                key = 8;
                break;
            case 2:
                key = 115;
                break;
            case 3:
                key = 38;
                break;
            default:
                key = 35;
                break;
            }
            c1[len] = (char) (c1[len] ^ key);
        }
        // intern returns the pooled instance, so every decode of equal text yields the same String
        // object.
        return new String(c1).intern();
    }

}
