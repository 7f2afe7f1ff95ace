/*
 * Wraps a Configuration as engine settings tagged with the BES message protocol. It adds no
 * validation of its own, and its clone builds a fresh instance around a clone of the wrapped
 * configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;

/**
 * @see super
 * 
 */
public class BesEngineSetting extends EngineSetting {
    /** Serial Version ID */
    private static final long serialVersionUID = -6226503972041717237L;

    /**
     * Constructor
     * 
     * @param settings
     */
    public BesEngineSetting(Configuration settings) {
        // The protocol category is fixed here, so every instance reports BES whatever the
        // configuration holds.
        setProtocolCategory(MessageProtocol.BES);
        setSettings(settings);
    }

    @Override
    public void checkData() throws TelviRoInvalidDataException {
        // Nothing to check
    }

    @Override
    public EngineSetting clone() {
        // Needs a non-null configuration, or the clone call throws NullPointerException.
        return new BesEngineSetting((Configuration) this.getSettings().clone());
    }
}
