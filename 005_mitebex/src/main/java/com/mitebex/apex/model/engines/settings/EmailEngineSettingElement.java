/*
 * Holds the connection, login, polling and message-text settings for one mail account, plus static
 * helpers that test a sender string against three sender formats. Callers fill the fields through
 * setters and then call checkData. checkData corrects a too-short poll frequency and throws
 * TelviRoInvalidDataException for the first missing or out-of-range value it meets. It skips all
 * checks when the type is NONE. The equals overload compares only connection and identity fields,
 * so elements that differ just in poll frequency, messages, response key, domain or sender format
 * count as equal.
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
	 * Sender format codes. checkData accepts only these three values in senderFormat, which starts
	 * at SENDER_USER_DOMAIN.
	 */
	public static final int SENDER_USER_DOMAIN = 1;
	public static final int SENDER_USER = 2;
	public static final int SENDER_USER_QUOTED = 3;
	/**
	 * A whole-string match needs a non-empty part, at least one @, and another non-empty part. The
	 * first group is greedy, so for a@b@c it captures a@b and the second group captures c.
	 */
	public static final String EMAIL_FORMAT_WITH_DOMAIN_REGEX = "(.+)@+?(.+)";
	public static final Pattern EMAIL_FORMAT_WITH_DOMAIN_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_WITH_DOMAIN_REGEX);
	public static final String EMAIL_FORMAT_USER_REGEX = ".+";
	public static final Pattern EMAIL_FORMAT_USER_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_USER_REGEX);
	/**
	 * Requires a double quote at each end with at least one character between them, so "x" matches
	 * but a pair of quotes alone does not.
	 */
	public static final String EMAIL_FORMAT_USER_QUOTE_REGEX = "\".+\"";
	public static final Pattern EMAIL_FORMAT_USER_QUOTE_REGEX_PATTERN = Pattern.compile(EMAIL_FORMAT_USER_QUOTE_REGEX);
	
	/**
	 * In checkData a poll frequency below MIN_POLL_FREQUENCY is replaced with this default rather
	 * than rejected.
	 */
	private static final int DEFAULT_POLL_FREQUENCY = 30;
	private static final int MIN_POLL_FREQUENCY = 10;
	private static final String DEFAULT_TYPE = "POP";
	private static final String NONE_TYPE = "NONE";

	private int pollFrquency = DEFAULT_POLL_FREQUENCY;
	private String type = DEFAULT_TYPE;

	private String notificationKey;
	private String responseKey;

	private String defaultMessage;
	private String responseMessage;
	private String choiceMessage;

	private static final int DEFAULT_PORT = 25; //SMTP Port.
	private String serverAddress;
	private int serverPort = DEFAULT_PORT;
	private String domainName;
	
	private String account;
	private String password;
	private boolean usingSSL;
	private int senderFormat = SENDER_USER_DOMAIN;
	public EmailEngineSettingElement() {}

	public String getDomainName(){
		return this.domainName;
	}
	public void setDomainName(String domainName){
		this.domainName=domainName;
	}
	/**
	 * @return Returns the serverAddress.
	 */
	public String getServerAddress() {
		return serverAddress;
	}
	/**
	 * @param serverAddress The serverAddress to set.
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	/**
	 * @return Returns the serverPort.
	 */
	public int getServerPort() {
		return serverPort;
	}
	/**
	 * @param serverPort The serverPort to set.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	/**
	 * @return Returns the account.
	 */
	public String getAccount() {
		return account;
	}
	/**
	 * @param account The account to set.
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return Returns the usingSSL.
	 */
	public boolean isUsingSSL() {
		return usingSSL;
	}
	/**
	 * @param usingSSL The usingSSL to set.
	 */
	public void setUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}
	/**
	 * @return Returns the pollFrquency.
	 */
	public int getPollFrquency() {
		return pollFrquency;
	}
	/**
	 * @param pollFrquency The pollFrquency to set.
	 */
	public void setPollFrquency(int pollFrquency) {
		this.pollFrquency = pollFrquency;
	}
	/**
	 * @return Returns the type.
	 */
	public String getType_2() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return Returns the notificationKey.
	 */
	public String getNotificationKey() {
		return notificationKey;
	}
	/**
	 * @param notificationKey The notificationKey to set.
	 */
	public void setNotificationKey(String notificationKey) {
		this.notificationKey = notificationKey;
	}
	/**
	 * @return Returns the responseKey.
	 */
	public String getResponseKey() {
		return responseKey;
	}
	/**
	 * @param responseKey The responseKey to set.
	 */
	public void setResponseKey(String responseKey) {
		this.responseKey = responseKey;
	}
	/**
	 * @return Returns the choiceMessage.
	 */
	public String getChoiceMessage() {
		return choiceMessage;
	}
	/**
	 * @param choiceMessage The choiceMessage to set.
	 */
	public void setChoiceMessage(String choiceMessage) {
		this.choiceMessage = choiceMessage;
	}
	/**
	 * @return Returns the defaultMessage.
	 */
	public String getDefaultMessage() {
		return defaultMessage;
	}
	/**
	 * @param defaultMessage The defaultMessage to set.
	 */
	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}
	/**
	 * @return Returns the responseMessage.
	 */
	public String getResponseMessage() {
		return responseMessage;
	}
	/**
	 * @param responseMessage The responseMessage to set.
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public static boolean matchesEmailUserDomain(String target){
		return matchesEmail(target,EMAIL_FORMAT_WITH_DOMAIN_REGEX_PATTERN);
	}
	/**
	 * The empty case is rejected first, so this is true for any non-empty string with no line
	 * terminator, since dot does not match one by default.
	 */
	public static boolean matchesEmailUser(String target){
		return matchesEmail(target,EMAIL_FORMAT_USER_REGEX_PATTERN);
	}
	public static boolean matchesEmailUserQuote(String target){
		return matchesEmail(target,EMAIL_FORMAT_USER_QUOTE_REGEX_PATTERN);
	}
	/**
	 * Returns false for an empty target or a null pattern before any matching. Matcher.matches
	 * then requires the pattern to cover the whole target, not just a substring.
	 */
	private static boolean matchesEmail(String target, Pattern pattern){
		if(StringUtility.isEmptyString(target) || pattern ==null){
			return false;
		}
		else{
			Matcher m = pattern.matcher(target);
			return m.matches();
		}
	}
	
	
	
	/**
	 * Takes this class as its parameter, so it overloads Object.equals rather than overriding it.
	 * Type, server address, account and notification key are compared ignoring case, and the
	 * password exactly. A null in any of those fields on this side throws NullPointerException
	 * instead of returning false.
	 */
	public boolean equals(EmailEngineSettingElement e){
	
		if(e==null)
			return false;
		if(this.type.equalsIgnoreCase(e.type)&&this.getServerAddress().equalsIgnoreCase(e.getServerAddress())&&
				this.getServerPort()==e.getServerPort()&&
				this.getAccount().equalsIgnoreCase(e.getAccount())&&
				this.getPassword().equals(e.getPassword())&&
				this.isUsingSSL()==e.isUsingSSL()&&
				this.getNotificationKey().equalsIgnoreCase(e.getNotificationKey()))
			return true;
		else
			return false;
	}
	 
	public void checkData() throws TelviRoInvalidDataException{
	  // Validation runs only when the type is empty or is anything other than NONE, ignoring case.
	  // A NONE element passes whatever its other fields hold.
	  if(StringUtility.isEmptyString(getType_2())||!getType_2().equalsIgnoreCase(NONE_TYPE)){   
		// A too-short frequency is corrected, not fatal: 5 becomes 30, an error is logged, and
		// checking continues.
		if(getPollFrquency() < MIN_POLL_FREQUENCY){
			this.setPollFrquency(DEFAULT_POLL_FREQUENCY);
			logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, new Object[]{getPollFrquency(), MIN_POLL_FREQUENCY, DEFAULT_POLL_FREQUENCY });
		}
	
		// The remaining checks throw in this order, so only the first failing field is reported.
		if(StringUtility.isEmptyString(getServerAddress()))
			throw new TelviRoInvalidDataException(logString(LogMessages.EMAIL_EMPTY_SER_ERROR));
		
	
		if(getServerPort() <= 0)
			throw new TelviRoInvalidDataException(logString(LogMessages.EMAIL_INVALID_PORT_ERROR));
	
		if(StringUtility.isEmptyString(getAccount()))
			throw new TelviRoInvalidDataException(logString(LogMessages.EMAIL_EMPTY_ACC_ERROR));
	
		if(StringUtility.isEmptyString(getPassword()))
			throw new TelviRoInvalidDataException(logString(LogMessages.EMAIL_EMPTY_PASSWORD_ERROR));
		
		// Any senderFormat other than 1, 2 or 3 is rejected here, for example 0 set through
		// setSenderFormat(0).
		if(this.getSenderFormat()!= SENDER_USER_DOMAIN&&this.getSenderFormat()!= SENDER_USER&&this.getSenderFormat()!= SENDER_USER_QUOTED){
			throw new TelviRoInvalidDataException(logString(LogMessages.EMAIL_INVALID_SENDER_FORMAT));
		}
	   }
	  }
	/**
	 * @return Returns the senderFormat.
	 */
	public int getSenderFormat() {
		return senderFormat;
	}
	/**
	 * @param senderFormat The senderFormat to set.
	 */
	public void setSenderFormat(int senderFormat) {
		this.senderFormat = senderFormat;
	}
}
