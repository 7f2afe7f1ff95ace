/*
 * Base SIP codec that stores the DataHandler given to setDataHandler and hands it to subclasses
 * for producing output.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.TelviRoObject;

public abstract class AbstractSipCodec extends TelviRoObject implements SipCodec {

    /**
     * Reference to DataHandler. Used for generating data output.
     */
    private DataHandler dataHandler;
    
    /**
     * Static, so one value is shared by every codec instance.
     */
    public static int count = 0;
    
    
    @Override
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    protected DataHandler getDataHandler() {
        return this.dataHandler;
    }
}
