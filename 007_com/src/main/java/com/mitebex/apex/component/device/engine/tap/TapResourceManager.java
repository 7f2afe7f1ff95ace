package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.AbstractSharableResourceManager;

/**
 * Sharable resource manager for the TAP protocol.
 *
 */
class TapResourceManager extends AbstractSharableResourceManager {
	/*
	 *
	 *
	 * Public interfaces:
	 *
	 */

    /**
     * Create a new TapResourceManager.
     */
    public TapResourceManager() {
        super();
        setProtocol(MessageProtocol.TAP);
    }
}
