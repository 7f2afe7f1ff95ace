/*
 * Holds one Notes account's settings in plain fields whose setters accept any value. The equals
 * overload compares only the fields that identify a connection: server, mailbox, account,
 * password, SSL and notification key. checkData validates only two-way elements, raising a poll
 * frequency that is too small to the default and then requiring a server address and an account.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.Objects;

/**
 * IBM Lotus Notes support class. All configuration parameters for each IBM Lotus Notes sender. 
 */
public class NotesEngineSettingElement extends TelviRoObject implements Serializable {
    private static final long serialVersionUID = 3592090759267208365L;

    private String serverAddress;

    private String mailBox;

    private String account;

    private String password;

    private String sender;

    /**
     * Drives checkData: when false, no field of the element is validated.
     */
    private boolean isTwoWay;

    private boolean usingSSL;

    private String notificationKey;

    private String responseKey;

    private String defaultMessage;

    private String responseMessage;

    private String choiceMessage;

    private static final int DEFAULT_POLL_FREQUENCY = 30;

    private static final int MIN_POLL_FREQUENCY = 10;

    /**
     * Starts at 30 and is replaced by checkData on two-way elements when it is below 10.
     */
    private int pollFrquency = DEFAULT_POLL_FREQUENCY;

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUsingSSL() {
        return usingSSL;
    }

    public void setUsingSSL(boolean usingSSL) {
        this.usingSSL = usingSSL;
    }

    public int getPollFrquency() {
        return pollFrquency;
    }

    public void setPollFrquency(int pollFrquency) {
        this.pollFrquency = pollFrquency;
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

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is NotesEngineSettingElement. Server, account and notification key are compared
     * without regard to case, while mailbox and password must match exactly. For example, servers
     * "Mail.Host" and "mail.host" match, but mailboxes "Inbox" and "inbox" do not; sender, two-way
     * flag, poll frequency, response key and messages are ignored.
     */
    public boolean equals(NotesEngineSettingElement otherSettings) {
        if (otherSettings == null) {
            return false;
        }

        if (equalsIgnoreCaseOrBothNull(this.getServerAddress(), otherSettings.getServerAddress()) 
                && Objects.equals(this.getMailBox(), otherSettings.getMailBox()) 
                && equalsIgnoreCaseOrBothNull(this.getAccount(), otherSettings.getAccount()) 
                && Objects.equals(this.getPassword(), otherSettings.getPassword()) 
                && this.isUsingSSL() == otherSettings.isUsingSSL() 
                && equalsIgnoreCaseOrBothNull(this.getNotificationKey(), otherSettings.getNotificationKey())) {
            return true;
        }
        return false;
    }

    /**
     * True when both are null and false when only first is null; when only second is null,
     * String.equalsIgnoreCase(null) returns false.
     */
    private static boolean equalsIgnoreCaseOrBothNull(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * A one-way element passes whatever its contents. On a two-way element the checks run in
     * order: a frequency such as 5 is logged and set to 30, then an empty server address throws,
     * then an empty account throws, so only the first missing field is reported.
     */
    public void checkData() throws TelviRoInvalidDataException {
        if (this.isTwoWay()) {
            if (this.getPollFrquency() < MIN_POLL_FREQUENCY) {
                logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, this.getPollFrquency(), NotesEngineSettingElement.MIN_POLL_FREQUENCY, NotesEngineSettingElement.DEFAULT_POLL_FREQUENCY);
                this.setPollFrquency(NotesEngineSettingElement.DEFAULT_POLL_FREQUENCY);
            }
            if (StringUtility.isEmptyString(this.getServerAddress())) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.NOTES_EMPTY_SER_ERROR));
            }

            if (StringUtility.isEmptyString(this.getAccount())) {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.NOTES_EMPTY_ACC_ERROR));
            }
        }
    }

    public String getMailBox() {
        return mailBox;
    }

    public void setMailBox(String mailBox) {
        this.mailBox = mailBox;
    }

    public boolean isTwoWay() {
        return isTwoWay;
    }

    /**
     * Set from NOTES_TWO_WAY_FLAG by NotesEngineSetting; changing it changes what checkData
     * enforces.
     */
    public void setTwoWay(boolean isTwoWay) {
        this.isTwoWay = isTwoWay;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
