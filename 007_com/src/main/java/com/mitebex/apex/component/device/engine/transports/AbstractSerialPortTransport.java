/*
 * Holds the serial port driver and the engine serial port setting used by the concrete transports,
 * and exposes the setting's comm port id. It also turns configured initial command strings into
 * arrays, splitting a single string on semicolons. The public static flag is shared across all
 * instances and is read here and by the dial-out transport.
 */
package com.mitebex.apex.component.device.engine.transports;

import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;
import com.mitebex.foundation.utility.StringUtility;

import javax.comm.CommPortIdentifier;

/**
 * Abstract transport which handles some common serial port utilities used by other transports.
 */
public abstract class AbstractSerialPortTransport extends AbstractEngineTransport {
    private SerialPortDriver portDriver;
    private EngineSerialPortSetting serialPortSetting;

    public static int flag = 0;

    protected CommPortIdentifier getCommID() {
        return getSerialPortSetting().getCommPortId();
    }

    // list of initial command strings
    protected String[] getInitialStrings() {
        final EngineSerialPortSetting engSetting = getSerialPortSetting();
        String[] init = null;
        // A single configured string is treated as several commands separated by ";", so "A;B"
        // yields ["A","B"]. Otherwise each list entry becomes one command, and an empty list gives
        // an empty array.
        if (flag == 0 && engSetting.getSetting().getInitialStrings().size() == 1) {
            init = engSetting.getSetting().getInitialStrings().get(0).split(";");
        }
        else {
            init = new String[engSetting.getSetting().getInitialStrings().size()];
            init = engSetting.getSetting().getInitialStrings().toArray(init);

        }
        return init;
    }

    protected String[] getInitialStringsFromString(final String toParse) {
        String[] commands = null;
        
        // Returns null rather than an empty array when the input counts as empty. String.split
        // drops trailing empty pieces, so "X;Y;" yields ["X","Y"].
        if(!StringUtility.isEmptyString(toParse)){
        	commands = toParse.split(";");
        }
        return commands;
    }
    
    protected EngineSerialPortSetting getSerialPortSetting() {
        return serialPortSetting;
    }

    protected void setSerialPortSetting(final EngineSerialPortSetting serPortSetting) {
        this.serialPortSetting = serPortSetting;
    }

    protected SerialPortDriver getPortDriver() {
        return portDriver;
    }

    public void setPortDriver(final SerialPortDriver port) {
        this.portDriver = port;
    }

}
