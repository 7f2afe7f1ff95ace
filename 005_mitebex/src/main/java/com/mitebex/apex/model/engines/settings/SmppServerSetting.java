/*
 * Holds the connection, binding, addressing and delivery-receipt settings for one SMPP server
 * link, plus the notification and response texts used with it. The TON and NPI setters validate
 * their argument through checkTON and checkNPI and throw TelviRoInvalidArgumentException before
 * storing anything, so a rejected value leaves the field unchanged. All other setters store
 * whatever they are given. checkData is a later pass over the whole object: it repairs a too-short
 * poll interval and rejects an empty server address. The status-report arrays and strings are
 * stored and returned as given, with no checks.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

public class SmppServerSetting extends TelviRoObject implements Serializable{
	private static final long serialVersionUID = 3456710827461221456L;
	/**
	 * Values for the mode field, which starts at MODE_TRANS_RECEIVE_SPLIT. setMode stores any int
	 * without checking it against these.
	 */
	public static transient int MODE_TRANS_RECEIVE_SPLIT = 0;
	public static transient int MODE_TRANS_RECEIVE_TOGETHER = 1;
	
	/**
	 * Marker values used as the first element of the status-report arrays. Each default array
	 * starts with DELIMITER.
	 */
	public static final transient String POS_LEN = "P";
	public static final transient String DELIMITER = "D";
	
	/**
	 * checkData replaces any poll interval under MIN_POLL_INTERVAL with DEFAULT_POLL_INTERVAL. The
	 * enquire interval also starts at this default, but checkData does not look at it.
	 */
	private static final transient int DEFAULT_POLL_INTERVAL = 30;
	private static final transient int MIN_POLL_INTERVAL = 10;
	
	//notification and response setting
	private String notificationKey="";
	/**
	 * These start as null, while notificationKey starts as an empty string.
	 */
	private String responseKey;
	private String defaultMessage;
	private String responseMessage;
	private String choiceMessage;
	
	//connection setting
	private String serverAddress;
	/**
	 * Has no initializer, so the port starts at 0, and checkData does not test it.
	 */
	private int serverPort;
	
	private String systemId;
	private String password;
	private String systemType;
	private String addressRange;
	/**
	 * These default to 0, while the source and destination TON and NPI default to 1. Field
	 * initializers bypass the setters' checks, but every default here is in the accepted sets.
	 */
	private byte addressRangeTON;
	private byte addressRangeNPI;
	
	private String sourceAddress;
	private byte sourceAddressTON = 1;
	private byte sourceAddressNPI = 1;
	
	//default destination TON/NPI
	private byte destDefaultTON = 1;
	private byte destDefaultNPI = 1;
	
	//transmitter setting
	private int receiveTimeout;
	private int pollInterval = DEFAULT_POLL_INTERVAL;
	private int enquireInterval = DEFAULT_POLL_INTERVAL;
	/**
	 * Starts at -1, and its setter accepts any int without checks.
	 */
	private int sessionTimeout = -1;
	
	//choose from mode constants
	private int mode = MODE_TRANS_RECEIVE_SPLIT;
	
	//DLR (Delivery Receipt) configuration
	private boolean supportDeliverReceipt;
	
	/**
	 * Default marker-then-token arrays. The status array also carries a third element, 7.
	 */
	private String[] statusReportMsgId = {DELIMITER,"id:"};
	private String[] statusReportStatus = {DELIMITER,"stat:","7"};
	private String[] statusReportErrorCode = {DELIMITER,"err:"};
	
	private String statusReportDeliver = "DELIVRD";
	private String statusReportRead = "";
	/**
	 * Holds several status words in one string separated by semicolons. The read status defaults
	 * to an empty string.
	 */
	private String statusReportFailed = "EXPIRED;DELETED;UNDELIV;UNKNOWN";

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
	 * @return Returns the systemId.
	 */
	public String getSystemId() {
		return systemId;
	}
	/**
	 * @param systemId The systemId to set.
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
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
	 * @return Returns the mode.
	 */
	public int getMode() {
		return mode;
	}
	/**
	 * @param mode The mode to set.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * @return Returns the pollInterval.
	 */
	public int getPollInterval() {
		return pollInterval;
	}
	/**
	 * @param pollInterval The pollInterval to set.
	 */
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
	
	/**
	 * @return Returns the receiveTimeout.
	 */
	public int getReceiveTimeout() {
		return receiveTimeout;
	}
	/**
	 * @param receiveTimeout The receiveTimeout to set.
	 */
	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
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

	public String getAddressRange() {
		return addressRange;
	}

	public void setAddressRange(String addressRange) {
		this.addressRange = addressRange;
	}

	public byte getAddressRangeNPI() {
		return addressRangeNPI;
	}

	public void setAddressRangeNPI(byte addressRangeNPI) {
		// logString builds the message on every call, before the check runs, whether or not the
		// value is valid. An invalid byte throws and the old value stays.
		checkNPI(addressRangeNPI, logString(LogMessages.SMPP_INVALID_ADDR_RAN_NPI));
		this.addressRangeNPI = addressRangeNPI;
	}

	public byte getAddressRangeTON() {
		return addressRangeTON;
	}

	public void setAddressRangeTON(byte addressRangeTON) {
		checkTON(addressRangeTON, logString(LogMessages.SMPP_INVALID_ADDR_RAN_TON));
		this.addressRangeTON = addressRangeTON;
	}

	public byte getDestDefaultNPI() {
		return destDefaultNPI;
	}

	public void setDestDefaultNPI(byte destDefaultNPI) {
		checkNPI(destDefaultNPI, logString(LogMessages.SMPP_INVALID_DEFAULT_NPI));
		this.destDefaultNPI = destDefaultNPI;
	}

	public byte getDestDefaultTON() {
		return destDefaultTON;
	}

	public void setDestDefaultTON(byte destDefaultTON) {
		checkTON(destDefaultTON, logString(LogMessages.SMPP_INVALID_DEFAULT_TON));
		this.destDefaultTON = destDefaultTON;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public byte getSourceAddressNPI() {
		return sourceAddressNPI;
	}

	public void setSourceAddressNPI(byte sourceAddressNPI) {
		checkNPI(sourceAddressNPI, logString(LogMessages.SMPP_INVALID_SRC_NPI));
		this.sourceAddressNPI = sourceAddressNPI;
	}

	public byte getSourceAddressTON() {
		return sourceAddressTON;
	}

	public void setSourceAddressTON(byte sourceAddressTON) {
		checkTON(sourceAddressTON, logString(LogMessages.SMPP_INVALID_SRC_TON));
		this.sourceAddressTON = sourceAddressTON;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public int getEnquireInterval() {
		return enquireInterval;
	}

	public void setEnquireInterval(int enquireInterval) {
		this.enquireInterval = enquireInterval;
	}

	public boolean isSupportDeliverReceipt() {
		return supportDeliverReceipt;
	}

	public void setSupportDeliverReceipt(boolean supportDeliverReceipt) {
		this.supportDeliverReceipt = supportDeliverReceipt;
	}

	/**
	 * Returns the stored array itself, so changing an element through the result changes this
	 * setting.
	 */
	public String[] getStatusReportMsgId() {
		return statusReportMsgId;
	}

	/**
	 * Keeps the caller's array rather than a copy, so later changes the caller makes to it show up
	 * here.
	 */
	public void setStatusReportMsgId(String[] statusReportMsgId) {
		this.statusReportMsgId = statusReportMsgId;
	}

	public String[] getStatusReportStatus() {
		return statusReportStatus;
	}

	public void setStatusReportStatus(String[] statusReportStatus) {
		this.statusReportStatus = statusReportStatus;
	}

	public String[] getStatusReportErrorCode() {
		return statusReportErrorCode;
	}

	public void setStatusReportErrorCode(String[] statusReportErrorCode) {
		this.statusReportErrorCode = statusReportErrorCode;
	}

	public String getStatusReportDeliver() {
		return statusReportDeliver;
	}

	public void setStatusReportDeliver(String statusReportDeliver) {
		this.statusReportDeliver = statusReportDeliver;
	}

	public String getStatusReportRead() {
		return statusReportRead;
	}

	public void setStatusReportRead(String statusReportRead) {
		this.statusReportRead = statusReportRead;
	}

	public String getStatusReportFailed() {
		return statusReportFailed;
	}

	public void setStatusReportFailed(String statusReportFailed) {
		this.statusReportFailed = statusReportFailed;
	}

	public void checkData() throws TelviRoInvalidDataException{
		// A short interval is corrected rather than rejected: for example, 5 becomes 30 and an
		// error is logged. After that, an empty server address is the only failure this method
		// raises.
		if(getPollInterval() < MIN_POLL_INTERVAL){
			this.setPollInterval(DEFAULT_POLL_INTERVAL);
			logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, new Object[]{getPollInterval(), MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL});
		}
		
		if(StringUtility.isEmptyString(getServerAddress()))
			throw new TelviRoInvalidDataException(logString(LogMessages.SMPP_EMPTY_SER_ERROR));
	}

	/**
	 * Accepts only 0, 1, 3, 4, 6, 8, 9, 10, 14 and 18. Any other byte, including a negative one,
	 * throws TelviRoInvalidArgumentException with the given message.
	 */
	private void checkNPI(byte npi, String message) {
		// For example, 0x12 (18) passes the last test and nothing is thrown, while 0x02 differs
		// from every constant and throws.
		if(npi != 0x00 && npi != 0x00
				&& npi != 0x01 && npi != 0x01
				&& npi != 0x03 && npi != 0x04 && npi != 0x06
				&& npi != 0x08 && npi != 0x09
				&& npi != 0x0A && npi != 0x0E
				&& npi != 0x12){
			throw new TelviRoInvalidArgumentException(message);
		}
	}

	/**
	 * Accepts only 0 through 6. Any other byte, including a negative one, throws
	 * TelviRoInvalidArgumentException with the given message.
	 */
	private void checkTON(byte ton, String message) {
		// For example, 7 or a negative byte such as -1 differs from every listed constant and
		// throws.
		if(ton != 0x00 && ton != 0x00 && ton != 0x01 && ton != 0x02 && ton != 0x03 && ton != 0x04 && ton != 0x05 && ton != 0x06){
			throw new TelviRoInvalidArgumentException(message);
		}
	}
	
}
