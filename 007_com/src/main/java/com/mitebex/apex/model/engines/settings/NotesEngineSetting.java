/*
 * Turns a flat Lotus Notes configuration into one settings element per account. Each of the twelve
 * other Notes parameters is read at the account's index. isElementChanged reports deltas that
 * touch any of the thirteen keys. checkData here performs no checks, so element validation such as
 * the two-way server and account rules is not started by this class. clone rebuilds the object
 * from a cloned Configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.ArrayList;
import java.util.List;

public class NotesEngineSetting extends EngineSetting {
    private static final long serialVersionUID = 8025436890832095719L;

    public NotesEngineSetting(Configuration settings) {
        this.setProtocolCategory(MessageProtocol.NOTES);
        this.setSettings(settings);
    }

    /**
     * Only delegates to the superclass; no extra state is derived from the settings.
     */
    @Override
    protected void setSettings(Configuration newSettings) {
        super.setSettings(newSettings);
    }

    /**
     * Presence of any one of the thirteen Notes keys in the given configuration counts as a
     * change, whatever its value.
     */
    public boolean isElementChanged(Configuration setting) {
        if (setting.containsKey(ConfigurationParameterKey.NOTES_ACCOUNT) || setting.containsKey(ConfigurationParameterKey.NOTES_SENDER)
                || setting.containsKey(ConfigurationParameterKey.NOTES_PASSWORD) || setting.containsKey(ConfigurationParameterKey.NOTES_POLL_INTERVAL)
                || setting.containsKey(ConfigurationParameterKey.NOTES_SERVER_ADDRESS) || setting.containsKey(ConfigurationParameterKey.NOTES_MAIL_BOX)
                || setting.containsKey(ConfigurationParameterKey.NOTES_CHOICE_MESSAGE) || setting.containsKey(ConfigurationParameterKey.NOTES_DEFAULT_MESSAGE)
                || setting.containsKey(ConfigurationParameterKey.NOTES_NOTIFICATION_KEY) || setting.containsKey(ConfigurationParameterKey.NOTES_RESPONSE_KEY)
                || setting.containsKey(ConfigurationParameterKey.NOTES_RESPONSE_MESSAGE) || setting.containsKey(ConfigurationParameterKey.NOTES_TWO_WAY_FLAG)
                || setting.containsKey(ConfigurationParameterKey.NOTES_SSL_FLAG)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The account values decide how many elements are built. For example, accounts [x, y] with
     * two-way flags [true, false] give x a two-way element and y a one-way element; any parameter
     * that is absent leaves that field unset.
     */
    public List<NotesEngineSettingElement> getElementSettings() {
        List<NotesEngineSettingElement> result = new ArrayList<NotesEngineSettingElement>();

        ConfigurationParameter accountParams = getSettings().get(ConfigurationParameterKey.NOTES_ACCOUNT);
        if (accountParams != null) {
            for (int i = 0; i < accountParams.quantity(); i++) {
                NotesEngineSettingElement elementSetting = new NotesEngineSettingElement();
                elementSetting.setAccount(accountParams.getValue(i));

                accountParams = getSettings().get(ConfigurationParameterKey.NOTES_ACCOUNT);

                ConfigurationParameter param = getSettings().get(ConfigurationParameterKey.NOTES_PASSWORD);
                if (param != null) {
                    elementSetting.setPassword(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_POLL_INTERVAL);
                if (param != null) {
                    // The element setter accepts any int, so zero or negative intervals pass here
                    // unchanged and are only corrected by the element's checkData on two-way
                    // elements.
                    elementSetting.setPollFrquency(param.getIntValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_SERVER_ADDRESS);
                if (param != null) {
                    elementSetting.setServerAddress(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_SENDER);
                if (param != null) {
                    elementSetting.setSender(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_MAIL_BOX);
                if (param != null) {
                    elementSetting.setMailBox(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_TWO_WAY_FLAG);
                if (param != null) {
                    // The two-way flag decides whether the element's checkData validates anything
                    // at all.
                    elementSetting.setTwoWay(param.getBooleanValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_SSL_FLAG);
                if (param != null) {
                    elementSetting.setUsingSSL(param.getBooleanValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_NOTIFICATION_KEY);
                if (param != null) {
                    elementSetting.setNotificationKey(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_RESPONSE_KEY);
                if (param != null) {
                    elementSetting.setResponseKey(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_RESPONSE_MESSAGE);
                if (param != null) {
                    elementSetting.setResponseMessage(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_DEFAULT_MESSAGE);
                if (param != null) {
                    elementSetting.setDefaultMessage(param.getValue(i));
                }

                param = getSettings().get(ConfigurationParameterKey.NOTES_CHOICE_MESSAGE);
                if (param != null) {
                    elementSetting.setChoiceMessage(param.getValue(i));
                }
                result.add(elementSetting);
            }
        }

        return result;
    }

    /**
     * Has an empty body, so calling it never throws and never runs the element checks on poll
     * frequency, server address or account.
     */
    public void checkData() throws TelviRoInvalidDataException {
    }

    /**
     * The copy is constructed from the cloned Configuration rather than sharing this instance's
     * settings object.
     */
    public EngineSetting clone() {
        return new NotesEngineSetting((Configuration) getSettings().clone());
    }

}
