/*
 * Binds a Configuration to the generic engine under the GEN message protocol. It performs no
 * validation, and its clone wraps a clone of the configuration in a new instance, so the copy has
 * its own settings object.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;

/**
 * EngineSetting configuration for the Generic Engine.
 * 
 * @see super
 */
public class GenericEngineSetting extends EngineSetting {

    /**
     * Constructor
     * 
     * @param settings
     */
    public GenericEngineSetting(Configuration settings) {
        setProtocolCategory(MessageProtocol.GEN);
        setSettings(settings);
    }

    /**
     * Any configuration is accepted, so checkData never throws here.
     */
    @Override
    public void checkData() throws TelviRoInvalidDataException {
        // Nothing to check...
    }

    @Override
    public EngineSetting clone() {
        // A null configuration would throw NullPointerException here, before any copy is made.
        return new GenericEngineSetting((Configuration) this.getSettings()
                .clone());
    }
}
