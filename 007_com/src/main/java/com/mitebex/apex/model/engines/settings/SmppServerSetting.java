package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

/**
 * SMPP special server setting.
 *
 */
public class SmppServerSetting extends TelviRoObject implements Serializable {
    private static final long serialVersionUID = 3456710827461221456L;

    /**
     * Transmitter, Receiver.
     */
    public static transient int MODE_TRANS_RECEIVE_SPLIT;

    /**
     * Transceiver.
     */
    public static transient int MODE_TRANS_RECEIVE_TOGETHER;

    /**
     * Empty string for delimiters.
     */
    public static final transient String POS_LEN = "";

    /**
     * Empty string for delimiters.
     */
    public static final transient String DELIMITER = "";

    /**
     * Default poll interval.
     */
    private static final transient int DEFAULT_POLL_INTERVAL = 30;

    /**
     * Min poll interval that we will support.
     */
    private static final transient int MIN_POLL_INTERVAL = 10;

    /**
     * Incoming Notification Key.
     */
	private String notificationKey = "";

    /**
     * Outgoing Response Key.
     */
	private String responseKey;

    /**
     * Outgoing Default Message.
     */
	private String defaultMessage;

    /**
     * Outgoing Response Message.
     */
	private String responseMessage;

    /**
     * Outgoing Choice Message.
     */
	private String choiceMessage;

    /**
     * SMPP Server Address.
     */
	private String serverAddress;

    /**
     * SMPP Server Port.
     */
	private int    serverPort;

    /**
     * SMPP Server SystemId.
     */
	private String systemId;

    /**
     * SMPP Server Password.
     */
	private String password;

    /**
     * SMPP Server System Type. This is an optional attribute of bind command.
     */
	private String systemType;

    /**
     * SMPP Server Address Range.
     */
	private String addressRange;

    /**
     * SMPP Server Address Range TON and NPI.
     */
	private byte addressRangeTON;
    private byte addressRangeNPI;

    /**
     * Source Address, Source Address TON and NPI.
     */
    private String sourceAddress;
    private byte sourceAddressTON = 1;
    private byte sourceAddressNPI = 1;

	/**
     * Default Address TON and NPI.
     */
    private byte destDefaultTON = 1;
    private byte destDefaultNPI = 1;

    /**
     * Receive Timeout.
     */
    private int  receiveTimeout;

    /**
     * Poll Interval, unit is second.
     */
	private int    pollInterval = DEFAULT_POLL_INTERVAL;

    /**
     * Enquire interval, unit is second.
     */
    private int enquireInterval = DEFAULT_POLL_INTERVAL;

    /**
     * Session timeout, unit is second.
     * Currently use default(-1) value.
     */
    private int sessionTimeout = -1;

    /**
     * Engine mode.
     * 0--Transmitter, Receiver.
     * 1--Transceiver.
     */
    private int mode = MODE_TRANS_RECEIVE_SPLIT;

    /**
     * If support deliver receipt.
     */
    private boolean supportDeliverReceipt = false;

    /**
     * Status report message id.
     * 0--Start Character.
     * 1--End Character.
     */
    private String[] statusReportMsgId = new String[] {POS_LEN,
        statusReportValues[4]};

    /**
     * Status report status.
     * 0--Start Character.
     * 1--Delimiter Character(between End character and Start character).
     * 2--End Character.
     */
    private String[] statusReportStatus = new String[] {POS_LEN,
        statusReportValues[0], POS_LEN};

    /**
     * Status report error code.
     * 0--Start Character.
     * 1--End Character.
     */
    private String[] statusReportErrorCode = new String[] {POS_LEN,
        statusReportValues[2]};

    /**
     * Status report delivered state.
     */
    private String statusReportDeliver = statusReportValues[3];

    /**
     * Status report user read state.
     */
    private String statusReportRead = POS_LEN;

    /**
     * Status report failed state.
     */
    private String statusReportFailed = statusReportValues[1];

    /**
     * SMPP status report string.
     */
    private static final String[] statusReportValues;
    static {
        String[] values = {
            "Dole3AuwX6EU+Lth".intern(),
            "tZEJ1ifx0ERCLALk".intern(),
            "FVV+YGAfGMi6jXxs".intern(),
            "8WT2t1dVA24Lx/x5".intern(),
            "gKLluZerwZi0Feq0".intern()};
        statusReportValues = values;

        MODE_TRANS_RECEIVE_TOGETHER = 1;
        MODE_TRANS_RECEIVE_SPLIT = 0;
    }

    /**
     * Initialize an empty SmppServerSetting instance.
     */
	public SmppServerSetting() {
        super();
    }

    /**
     * Validates the settings, resetting a too small poll interval to the default.
     * @throws TelviRoInvalidDataException if the server address is empty.
     */
    public void checkData() throws TelviRoInvalidDataException {
        if (getPollInterval() < MIN_POLL_INTERVAL) {
            setPollInterval(DEFAULT_POLL_INTERVAL);

            logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR,
                new Object[] {getPollInterval(), MIN_POLL_INTERVAL,
                DEFAULT_POLL_INTERVAL});
        }

        if (StringUtility.isEmptyString(getServerAddress())) {
            throw new TelviRoInvalidDataException(
                logString(LogMessages.SMPP_EMPTY_SER_ERROR, new Object[0]));
        }
    }

    /**
     * Get the Server address.
     * @return the Server address.
     */
    public String getServerAddress() {
		return this.serverAddress;
	}

    /**
     * Set the SMPP Server address.
     * @param serverAddress The SMPP Server address.
     */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

    /**
     * Gets the SMPP Server port.
     * @return the SMPP Server port.
     */
	public int getServerPort() {
		return this.serverPort;
	}

    /**
     * Set the SMPP Server port.
     * @param port The SMPP Server port.
     */
	public void setServerPort(int port) {
		this.serverPort = port;
	}

    /**
     * Gets the SMPP Server SystemId.
     * @return the SMPP Server SystemId.
     */
	public String getSystemId() {
		return this.systemId;
	}

    /**
     * Set the SMPP Server SystemId.
     * @param systemId The SMPP Server systemId.
     */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

    /**
     * Gets the SMPP Server Password.
     * @return the SMPP Server Password.
     */
	public String getPassword() {
		return this.password;
	}

    /**
     * Set the SMPP Server Password.
     * @param password The SMPP Server Password.
     */
	public void setPassword(String password) {
		this.password = password;
	}

    /**
     * Gets the Poll interval, unit is second.
     * @return Poll interval, unit is second.
     */
	public int getPollInterval() {
		return this.pollInterval;
	}

    /**
     * Set the poll interval, unit is second.
     * @param pollInterval the poll interval, unit is second.
     */
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

    /**
     * Gets the Engine mode.
     * 0--Transmitter, Receiver.
     * 1--Transceiver.
     * @return the Engine mode.
     */
	public int getMode() {
		return this.mode;
	}

    /**
     * Set the Engine mode.
     * @param type the Engine mode.
     */
	public void setMode(int type) {
		this.mode = type;
	}

    /**
     * Get the Receive Timeout.
     * @return the Receive Timeout.
     */
    public int getReceiveTimeout() {
		return this.receiveTimeout;
	}

    /**
     * Set the Receive Timeout.
     * @param timeout The Receive Timeout.
     */
	public void setReceiveTimeout(int timeout) {
		this.receiveTimeout = timeout;
	}

    /**
     * Get incoming notification keyword of SMPP server.
     * @return notification keyword of SMPP server.
     */
    public String getNotificationKey() {
        return notificationKey;
    }

    /**
     * Set incoming notification keyword of SMPP server.
     * @param notificationKey The SMPP notification Key.
     */
    public void setNotificationKey(String notificationKey) {
        this.notificationKey = notificationKey;
    }

    /**
     * Get response keyword of SMPP server.
     * @return response keyword of SMPP server.
     */
    public String getResponseKey() {
        return responseKey;
    }

    /**
     * Set response keyword of SMPP server.
     * @param responseKey The SMPP response Key.
     */
    public void setResponseKey(String responseKey) {
        this.responseKey = responseKey;
    }

    /**
     * Get choice message of SMPP server.
     * @return choice message of SMPP server.
     */
    public String getChoiceMessage() {
        return choiceMessage;
    }

    /**
     * Set choice message of SMPP server.
     * @param choiceMessage The SMPP choice message.
     */
    public void setChoiceMessage(String choiceMessage) {
        this.choiceMessage = choiceMessage;
    }

    /**
     * Get outgoing default message of SMPP server.
     * @return outgoing default message of SMPP server.
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Set outgoing default message of SMPP server.
     * @param defaultMsg The SMPP default message.
     */
    public void setDefaultMessage(String defaultMsg) {
        this.defaultMessage = defaultMsg;
    }

    /**
     * Get response message of SMPP server.
     * @return response message of SMPP server.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Set response message of SMPP server.
     * @param responseMessage The SMPP response message.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Get address range of SMPP server.
     * @return address range of SMPP server.
     */
    public String getAddressRange() {
        return addressRange;
    }

    /**
     * Set address range of SMPP Server.
     * @param addrRange address range of SMPP Server.
     */
    public void setAddressRange(String addrRange) {
        this.addressRange = addrRange;
    }

    /**
     * Gets address range NPI of SMPP server.
     * @return address range NPI of SMPP server.
     */
    public byte getAddressRangeNPI() {
        return addressRangeNPI;
    }

    /**
     * Sets address range NPI of SMPP server.
     * @param addressRangeNPI address range NPI of SMPP server.
     */
    public void setAddressRangeNPI(byte addressRangeNPI) {
        checkNPI(addressRangeNPI, logString(LogMessages.
            SMPP_INVALID_ADDR_RAN_NPI, new Object[0]));
        this.addressRangeNPI = addressRangeNPI;
    }

    /**
     * Gets address range TON of SMPP server.
     * @return address range TON of SMPP server.
     */
    public byte getAddressRangeTON() {
        return addressRangeTON;
    }

    /**
     * Sets address range TON of SMPP server.
     * @param addressRangeTON address range TON of SMPP server.
     */
    public void setAddressRangeTON(byte addressRangeTON) {
        checkTON(addressRangeTON, logString(LogMessages.
            SMPP_INVALID_ADDR_RAN_TON, new Object[0]));
        this.addressRangeTON = addressRangeTON;
    }

    /**
     * Gets destination default NPI.
     * @return destination default NPI.
     */
    public byte getDestDefaultNPI() {
        return destDefaultNPI;
    }

    /**
     * Sets destination default NPI.
     * @param destDefaultNPI destination default NPI.
     */
    public void setDestDefaultNPI(byte destDefaultNPI) {
        checkNPI(destDefaultNPI, logString(LogMessages.
                SMPP_INVALID_DEFAULT_NPI, new Object[0]));
        this.destDefaultNPI = destDefaultNPI;
    }

    /**
     * Gets destination default TON.
     * @return destination default TON.
     */
    public byte getDestDefaultTON() {
        return destDefaultTON;
    }

    /**
     * Sets destination default TON.
     * @param destDefaultTON destination default TON.
     */
    public void setDestDefaultTON(byte destDefaultTON) {
        checkTON(destDefaultTON, logString(LogMessages.
                SMPP_INVALID_DEFAULT_TON, new Object[0]));
        this.destDefaultTON = destDefaultTON;
    }

    /**
     * Gets source address.
     * @return source address.
     */
    public String getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Sets source address.
     * @param sourceAddress source address.
     */
    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    /**
     * Gets source address NPI.
     * @return source address NPI.
     */
    public byte getSourceAddressNPI() {
        return sourceAddressNPI;
    }

    /**
     * Sets source address NPI.
     * @param sourceAddressNPI source address NPI.
     */
    public void setSourceAddressNPI(byte sourceAddressNPI) {
        checkNPI(sourceAddressNPI, logString(LogMessages.
            SMPP_INVALID_SRC_NPI, new Object[0]));
        this.sourceAddressNPI = sourceAddressNPI;
    }

    /**
     * Gets source address TON.
     * @return source address TON.
     */
    public byte getSourceAddressTON() {
        return sourceAddressTON;
    }

    /**
     * Sets source address TON.
     * @param sourceAddressTON source address TON.
     */
    public void setSourceAddressTON(byte sourceAddressTON) {
        checkTON(sourceAddressTON, logString(LogMessages.
            SMPP_INVALID_SRC_TON, new Object[0]));
        this.sourceAddressTON = sourceAddressTON;
    }

    /**
     * Gets session timeout.
     * @return session timeout.
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Sets session timeout.
     * @param sessionTimeout session timeout.
     */
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Gets system type.
     * @return system type.
     */
    public String getSystemType() {
        return systemType;
    }

    /**
     * Sets system type.
     * @param systemType system type.
     */
    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    /**
     * Gets enquire interval.
     * @return enquire interval.
     */
    public int getEnquireInterval() {
        return enquireInterval;
    }

    /**
     * Sets enquire interval.
     * @param enquireInterval enquire interval.
     */
    public void setEnquireInterval(int enquireInterval) {
        this.enquireInterval = enquireInterval;
    }

    /**
     * Gets the state of deliver receipt of SMPP server.
     * @return the state of deliver receipt of SMPP server.
     */
    public boolean isSupportDeliverReceipt() {
        return supportDeliverReceipt;
    }

    /**
     * Sets deliver receipt of SMPP server.
     * @param supportDeliverReceipt deliver receipt of SMPP server.
     */
    public void setSupportDeliverReceipt(boolean supportDeliverReceipt) {
        this.supportDeliverReceipt = supportDeliverReceipt;
    }

    /**
     * Gets status report msg id of SMPP server.
     * @return status report msg id of SMPP server.
     */
    public String[] getStatusReportMsgId() {
        return statusReportMsgId;
    }

    /**
     * Sets status report msg id of SMPP server.
     * @param statusReportMsgId status report msg id of SMPP server.
     */
    public void setStatusReportMsgId(String[] statusReportMsgId) {
        this.statusReportMsgId = statusReportMsgId;
    }

    /**
     * Gets status report status of SMPP server.
     * @return status report status of SMPP server.
     */
    public String[] getStatusReportStatus() {
        return statusReportStatus;
    }

    /**
     * Sets status report status of SMPP server.
     * @param statusReportStatus status report status of SMPP server.
     */
    public void setStatusReportStatus(String[] statusReportStatus) {
        this.statusReportStatus = statusReportStatus;
    }

    /**
     * Gets status report error code of SMPP server.
     * @return status report error code of SMPP server.
     */
    public String[] getStatusReportErrorCode() {
        return statusReportErrorCode;
    }

    /**
     * Sets status report error code of SMPP server.
     * @param statusReportErrorCode status report error code of SMPP server.
     */
    public void setStatusReportErrorCode(String[] statusReportErrorCode) {
        this.statusReportErrorCode = statusReportErrorCode;
    }

    /**
     * Gets status report of deliver of SMPP server.
     * @return status report of deliver of SMPP server.
     */
    public String getStatusReportDeliver() {
        return statusReportDeliver;
    }

    /**
     * Sets status report of deliver status of SMPP server.
     * @param statusReportDeliver status report of deliver status of SMPP server.
     */
    public void setStatusReportDeliver(String statusReportDeliver) {
        this.statusReportDeliver = statusReportDeliver;
    }

    /**
     * Gets status report of read of SMPP server.
     * @return status report of read of SMPP server.
     */
    public String getStatusReportRead() {
        return statusReportRead;
    }

    /**
     * Sets status report of read status of SMPP server.
     * @param statusReportRead status report of read status of SMPP server.
     */
    public void setStatusReportRead(String statusReportRead) {
        this.statusReportRead = statusReportRead;
    }

    /**
     * Gets status report of failure of SMPP server.
     * @return status report of Failure of SMPP server.
     */
    public String getStatusReportFailed() {
        return statusReportFailed;
    }

    /**
     * Sets status report of failure status of SMPP server.
     * @param statusReportFailed status report of failure status of SMPP server.
     */
    public void setStatusReportFailed(String statusReportFailed) {
        this.statusReportFailed = statusReportFailed;
    }

    /**
     * Check the given NPI value is valid nor not.
     * @param npi The given NPI value.
     * @param err The error message to be set while the validation failed.
     */
    private void checkNPI(byte npi, String err) {
        if (!(npi == 0x00 || npi == 0x01 || npi == 0x01
                || npi == 0x03 || npi == 0x04 || npi == 0x06
                || npi == 0x08 || npi == 0x09 || npi == 0x0a
                || npi == 0x0e || npi == 0x12)) {
            throw new TelviRoInvalidArgumentException(err);
        }
    }

    /**
     * Check the given TON value is valid nor not.
     * @param ton The given TON value.
     * @param err The error message to be set while the validation failed.
     */
    private void checkTON(byte ton, String err) {
        if (!(ton == 0x00 || ton == 00 || ton == 0x01 || ton == 0x02
                || ton == 0x03 || ton == 0x04 || ton == 0x05
                || ton == 0x06)) {
            throw new TelviRoInvalidArgumentException(err);
        }
    }
}
