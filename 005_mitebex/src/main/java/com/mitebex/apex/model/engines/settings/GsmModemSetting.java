/*
 * Holds the serial-port and messaging settings for a GSM modem engine and renders them as a
 * multi-line text summary. Serial parameters pass through a lazily created checker before they are
 * stored. The mode setter rejects values with neither low flag bit set, and the poll interval
 * setter swaps values below the minimum for the default. checkData runs the parent's checks before
 * repairing the poll interval. The label table that toFormatString reads is built once, when the
 * class loads.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;

/**
 * Class that stores an appropriate settings
 * for GsmModem engine
 */
public class GsmModemSetting extends SerialPortSetting {

	private static final long serialVersionUID = 1884551705768343432L;

	private int pollFrequency = DEFAULT_POLL_INTERVAL;

	private String simPIN;
	private String notificationKey = "";
	private String responseKey;
	private String defaultMessage;
	private String responseMessage;
	private String choiceMessage;

	// mode bit flags: 2 and 1
	private int mode = 2;

	private int baudrate;
	private int databits;
	private int stopbits;
	private int parity;
	private int flowControl;

	private int sessionTimeout = -1;

	private static final int DEFAULT_POLL_INTERVAL = 30;

	private static final int MIN_POLL_INTERVAL = 10;
	/**
	 * Transient, so it is not serialized and is null after deserialization; getChecker recreates
	 * it on demand.
	 */
	private transient SerialPortParametersChecker checker;


	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		// The check runs before the assignment, so if the checker throws, the old value stays. The
		// other serial setters follow the same order.
		getChecker().checkBaudrate(baudrate);
		this.baudrate = baudrate;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		getChecker().checkParity(parity);
		this.parity = parity;
	}

	public int getFlowControl() {
		return flowControl;
	}

	public void setFlowControl(int flowControl) {
		getChecker().checkFlowControl(flowControl);
		this.flowControl = flowControl;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		getChecker().checkStopbits(stopbits);
		this.stopbits = stopbits;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		getChecker().checkDatabits(databits);
		this.databits = databits;
	}

	public String getSimPIN() {
		return simPIN;
	}

	public void setSimPIN(String simPIN) {
		this.simPIN = simPIN;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		// A mode passes if bit 1 or bit 2 is set: 1, 2 and 3 are accepted, while 0 or 4 throw.
		if ((mode & 2) == 0 && (mode & 1) == 0) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.GSM_UNKNOWN_MODE));
		}
		this.mode = mode;
	}

	public String getNotificationKey() {
		return notificationKey;
	}

	public void setNotificationKey(String notificationKey) {
		this.notificationKey = notificationKey;
	}

	public String getResponseKey() {
		return responseKey;
	}

	public void setResponseKey(String responseKey) {
		this.responseKey = responseKey;
	}

	public String getChoiceMessage() {
		return choiceMessage;
	}

	public void setChoiceMessage(String choiceMessage) {
		this.choiceMessage = choiceMessage;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public int getPollInterval() {
		return pollFrequency;
	}

	public void setPollInterval(int pollFrequency) {
		// A value below 10 is logged and replaced, so 5 is stored as 30, while 10 is stored
		// unchanged.
		if (pollFrequency < MIN_POLL_INTERVAL) {
			logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, pollFrequency, MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
			pollFrequency = DEFAULT_POLL_INTERVAL;
		}
		this.pollFrequency = pollFrequency;
	}

	/**
	 * Check settings parameters.
	 */
	@Override
	public void checkData() throws TelviRoInvalidDataException {
		// The parent's checks run first, so an exception there stops the method before the poll
		// interval is examined.
		super.checkData();
		if (getPollInterval() < MIN_POLL_INTERVAL) {
			setPollInterval(DEFAULT_POLL_INTERVAL);
			logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, getPollInterval(), MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
		}
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	private SerialPortParametersChecker getChecker() {
		// Lazy creation covers both a new instance and one restored from a serialized form.
		if (checker == null) { 
			checker = new SerialPortParametersChecker();
		}

		return checker;
	}

	/**
	 * Return string representation of the settings
	 * 
	 * @return String value
	 */
	public String toFormatString() {
		StringBuffer formatStr = new StringBuffer();
		// Each line pairs a label from the twelve-entry table with a value; the checker turns the
		// numeric serial codes into display text.
		formatStr.append(labels[2] +getBaudrate()+"\n");
		formatStr.append(labels[0] + getChecker().getParityString(getParity())+"\n");
		formatStr.append(labels[11] + getChecker().getDataBitsString(getDatabits())+"\n");
		formatStr.append(labels[1] + getChecker().getStopBitsString(getStopbits())+"\n");
		formatStr.append(labels[4] + getChecker().getFlowControlString(getFlowControl())+"\n");
		// This line ends with labels[10] rather than a newline, and the SIM PIN is appended
		// straight after it; a null PIN prints as the text null.
		formatStr.append(labels[7] +getPollInterval() + labels[10]);
		formatStr.append(labels[9] +getSimPIN()+"\n");

		formatStr.append(labels[3]);
		// Only a mode of exactly 2 selects labels[5]; modes 1 and 3 both select labels[6].
		if (getMode() == 2) {
			formatStr.append(labels[5]);
		} else {
			formatStr.append(labels[6]);
		}
		formatStr.append("\n");
		
		formatStr.append(labels[8]);
		// The initial strings come from the parent and are written one per line after labels[8].
		for (String eachString : getInitialStrings()) {
			formatStr.append(eachString);
			formatStr.append("\n");
		}

		return formatStr.toString();
	}

	private static final String[] labels;
	static {
		String[] s = {"", "", "", "", "", "", "", "", "", "", "", ""};
		// each label is stored XOR-encoded with a repeating 5-char key
		for (int k = 0; k < s.length; ++k) {
			char[] vals = s[k].toCharArray();
			int vLen = vals.length;
			for (int i = 0; vLen > i; ++i) {
				// The nested conditional picks one of five key values by position, i % 5, so
				// position 5 reuses the key of position 0.
				vals[i] ^= (char) ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 53 : 76) : 89) : 99) : 74);
			}
			// Interning lets equal labels share one String instance.
			s[k] = new String(vals).intern();
		}
		labels = s;
	}


}
