/*
 * Holds the PUCP engine's serial port settings, which come only from the shared port settings
 * inherited from EngineSetting, since this engine has no ports of its own. isElementChanged and
 * getElementSettings simply delegate to the inherited shared-port methods. checkData checks each
 * element of that list in turn, and clone rebuilds the object from a cloned configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;

import java.util.Iterator;
import java.util.List;

public class UcpSerialPortEngineSetting extends EngineSetting {
    //-- Constructor -----------------------------------------------------------------------------

    public UcpSerialPortEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.PUCP);

        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Getter functions ------------------------------------------------------------------------

    public SerialPortSetting[] getSettingsArray() {
        // The array keeps the length and order of the list that getSharedPortSettings returns.
        final List<SerialPortSetting> list = getElementSettings();
        return list.toArray(new SerialPortSetting[list.size()]);
    }

    /**
     * Because of this delegation, any change to the shared ports also counts as a change to this
     * engine.
     */
    public boolean isElementChanged(Configuration configuration) {
        //-- The shared ports, we dont have any non-shared ports --
        return isSharedElementChanged(configuration);
    }

    public List<SerialPortSetting> getElementSettings() {
        //-- The shared ports, we dont have any non-shared ports --
        return getSharedPortSettings();
    }

    //-- SerialPort Check ----------------------------------------------------------------------------

    public void checkData() throws TelviRoInvalidDataException {
        checkElements();
    }

    private void checkElements() throws TelviRoInvalidDataException {
        //-- Loop through and check all the tribs'   --
        final Iterator<SerialPortSetting> iter = getElementSettings().iterator();
        while (iter.hasNext()) {
            final SerialPortSetting element = iter.next();

            // The list comes from the inherited shared-port method, so each entry is checked for
            // null; a null stops the check with the UCP_NULL_ELE_ERROR message.
            if (element == null) {
                throw new TelviRoInvalidDataException(logString(LogMessages.UCP_NULL_ELE_ERROR));
            }

            // The first port whose own check throws ends the loop, and that exception reaches the
            // caller.
            element.checkData();
        }
    }

    //-- Clone functions -----------------------------------------------------------------------------

    public EngineSetting clone() {
        // The constructor runs again on the copied configuration, which sets the PUCP category and
        // the settings just as for a new instance.
        return new UcpSerialPortEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 8802668093875622345L;
}
