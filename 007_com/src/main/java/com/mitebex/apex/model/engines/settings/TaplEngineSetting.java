/*
 * Builds the TAPL engine's serial port list from its configuration, making one SerialPortSetting
 * for each value stored under the TAPL port path parameter. getSettingsArray and checkElements
 * both call getElementSettings, which rebuilds the list from the current configuration on each
 * call instead of caching it. checkData walks that list and hands validation to each port setting
 * in turn. clone passes a cloned configuration back through the constructor, so the copy is set up
 * the same way as a new instance.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaplEngineSetting extends EngineSetting {
    //-- Constructor -----------------------------------------------------------------------------

    public TaplEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.TAPL);

        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Getter functions ------------------------------------------------------------------------

    public SerialPortSetting[] getSettingsArray() {
        // The array has the same length and order as the freshly built list, so it can be empty
        // but is never null.
        final List<SerialPortSetting> list = getElementSettings();
        return list.toArray(new SerialPortSetting[list.size()]);
    }

    /**
     * Reports a change whenever the incoming configuration holds the port path key at all; the
     * values are not compared with the ones already stored.
     */
    public boolean isElementChanged(Configuration configuration) {
        return configuration.containsKey(ConfigurationParameterKey.TAPL_PORT_PATH);
    }

    public List<SerialPortSetting> getElementSettings() {
        SerialPortSetting trib;
        String path;

        //-- Initialize our tribs storage --
        final List<SerialPortSetting> list = new ArrayList<SerialPortSetting>();

        //-- Get the port paths and make tribs from them   --
        final ConfigurationParameter configParam = getSettings().get(ConfigurationParameterKey.TAPL_PORT_PATH);
        // A missing parameter leaves the list empty; for example, a parameter holding two path
        // values gives two settings, in the order of the values.
        if (configParam != null) {
            for (int i = 0; i < configParam.quantity(); ++i) {
                // Each value gets a new instance with only its port path set; any other fields
                // keep whatever defaults SerialPortSetting gives them.
                trib = new SerialPortSetting();
                path = configParam.getValue(i);

                trib.setPortPath(path);
                list.add(trib);
            }
        }

        //-- So we do not return null --
        return list;
    }

    //-- Check data functions -----------------------------------------------------------------------

    public void checkData() throws TelviRoInvalidDataException {
        checkElements();
    }

    private void checkElements() throws TelviRoInvalidDataException {
        //-- Loop through and check all the tribs'   --
        final Iterator<SerialPortSetting> iter = getElementSettings().iterator();
        while (iter.hasNext()) {
            final SerialPortSetting element = iter.next();

            // A null entry stops the whole check with the TAP_NULL_ELE_ERROR message, and no later
            // element is examined.
            if (element == null) {
                throw new TelviRoInvalidDataException(logString(LogMessages.TAP_NULL_ELE_ERROR));
            }

            // The first element whose own check throws ends the loop, and that exception reaches
            // the caller.
            element.checkData();
        }
    }

    //-- Clone functions -----------------------------------------------------------------------------

    public EngineSetting clone() {
        // Going through the constructor resets the protocol category and runs setSettings on the
        // cloned configuration, instead of sharing the original one.
        return new TaplEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 4797016825092075417L;

}
