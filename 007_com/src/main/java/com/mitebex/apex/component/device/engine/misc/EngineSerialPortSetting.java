package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;

import javax.comm.CommPortIdentifier;

/**
 * A class holds both serial port setting and port identifier
 */
public final class EngineSerialPortSetting extends TelviRoObject {

    private SerialPortSetting setting;

    private CommPortIdentifier commPortId;

    /**
     * @return the setting
     */
    public SerialPortSetting getSetting() {
        return setting;
    }

    /**
     * @param setting
     *            the setting to set
     */
    public void setSetting(SerialPortSetting setting) {
        this.setting = setting;
    }

    /**
     * @return the commPortId
     */
    public CommPortIdentifier getCommPortId() {
        return commPortId;
    }

    /**
     * @param commPortId
     *            the commPortId to set
     */
    public void setCommPortId(CommPortIdentifier commPortId) {
        this.commPortId = commPortId;
    }

    /**
     * Determines whether two serial port settings have the same port path.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof SerialPortSetting) {
            if (getSetting().getPortPath().equalsIgnoreCase(((SerialPortSetting) obj).getPortPath())) {
                result = true;
            }
        }

        if ((!result) && obj instanceof EngineSerialPortSetting) {
            if (getSetting().getPortPath().equalsIgnoreCase(((EngineSerialPortSetting) obj).getSetting().getPortPath())) {
                result = true;
            }
        }

        return result;
    }

}
