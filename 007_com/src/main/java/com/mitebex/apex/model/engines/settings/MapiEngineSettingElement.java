/*
 * Holds the settings for one MAPI profile, with validation split into two stages. The profile and
 * password setters reject null and the poll-frequency setter rejects values of zero or less.
 * checkData then raises any frequency below the minimum to the default and requires a non-empty
 * profile.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

public class MapiEngineSettingElement extends TelviRoObject implements Serializable {
    private static final long serialVersionUID = 18845518L;

    private String profile;

    private String password;

    /**
     * Starts as an empty string, while the other optional strings start as null.
     */
    private String notificationKey = "";

    private String responseKey;

    private String defaultMessage;

    private String responseMessage;

    private String choiceMessage;

    /**
     * Used both as the starting poll frequency and as the replacement that checkData applies to
     * values that are too small.
     */
    private static final int DEFAULT_POLL_FREQUENCY = 30;

    /**
     * Values from 1 to 9 get past setPollFrequency but are replaced by checkData.
     */
    private static final int MIN_POLL_FREQUENCY = 10;

    private int pollFrequency = DEFAULT_POLL_FREQUENCY;

    public String getProfile() {
        return profile;
    }

    /**
     * Only null is rejected here; an empty profile is accepted and is caught later by checkData.
     */
    public void setProfile(String profile) {
        if (profile == null) {
            throw new NullPointerException();
        }
        this.profile = profile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password == null) {
            throw new NullPointerException();
        }
        this.password = password;
    }

    public int getPollFrequency() {
        return pollFrequency;
    }

    /**
     * TelviRoInvalidArgumentException is thrown without a throws clause, so it is unchecked and
     * passes straight out of callers such as getElementSettings.
     */
    public void setPollFrequency(int pollFrequency) {
        if (pollFrequency <= 0) {
            throw new TelviRoInvalidArgumentException();
        }
        this.pollFrequency = pollFrequency;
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
     * The poll frequency is corrected before the profile is checked, so an element with frequency
     * 7 is logged and set to 30 even if it then fails for an empty profile; a frequency of 10 or
     * more is left as it is.
     */
    public void checkData() throws TelviRoInvalidDataException {
        if (this.getPollFrequency() < MIN_POLL_FREQUENCY) {
            logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, this.getPollFrequency(), MapiEngineSettingElement.MIN_POLL_FREQUENCY, MapiEngineSettingElement.DEFAULT_POLL_FREQUENCY);
            this.setPollFrequency(MapiEngineSettingElement.DEFAULT_POLL_FREQUENCY);
        }
        if (StringUtility.isEmptyString(this.getProfile())) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.MAPI_EMPTY_PROFILE_ERROR));
        }
    }
}
