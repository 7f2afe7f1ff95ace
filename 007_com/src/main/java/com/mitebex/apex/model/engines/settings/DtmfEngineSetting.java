package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;

import java.util.List;

/**
 * EngineSetting configuration for DTMF (dual tone multifrequency).
 * 
 * @see super
 */
public class DtmfEngineSetting extends EngineSetting {
    /** Serial version ID */
    private static final long serialVersionUID = 8312616513910030197L;

    /**
     * Constructor taking in Configuration with potential XML clob for DTMF
     * settings.
     * 
     * @param settings
     */
    public DtmfEngineSetting(Configuration settings) {
        setProtocolCategory(MessageProtocol.DTMF);
        setSettings(settings);
    }

    /**
     * Builds and returns an array of SerialPortSettings for DTMF elements.
     * 
     * @return SerialPortSetting[]
     */
    public SerialPortSetting[] getSettingsArray() {
        List<SerialPortSetting> elements = this.getElementSettings();
        return elements.toArray(new SerialPortSetting[elements.size()]);
    }

    public boolean isElementChanged(Configuration checkSettings) {
        return this.isSharedElementChanged(checkSettings);
    }

    /**
     * @see super
     * @return List of SerialPortSetting objects which define the individual
     *         DTMF serial port devices available.
     */
    public List<SerialPortSetting> getElementSettings() {
        return this.getSharedPortSettings();
    }

    @Override
    public void checkData() throws TelviRoInvalidDataException {
        this.checkElements();
    }

    /**
     * Validates "individual" DTMF element (SerialPortSetting) data.
     * 
     * @throws TelviRoInvalidDataException
     */
    private void checkElements() throws TelviRoInvalidDataException {
        for (SerialPortSetting setting : this.getElementSettings()) {
            if (setting == null) {
                throw new TelviRoInvalidDataException(this
                        .logString(LogMessages.TAP_NULL_ELE_ERROR, new Object[0]));
            }
            setting.checkData();
        }
    }

    @Override
    public EngineSetting clone() {
        return new DtmfEngineSetting((Configuration) this.getSettings()
                .clone());
    }
}
