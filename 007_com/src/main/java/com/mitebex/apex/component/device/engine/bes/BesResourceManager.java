/*
 * Resource manager that uses the base storage and is tagged with the BES protocol when
 * constructed.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class BesResourceManager extends ResourceManager {

    public BesResourceManager() {
        setProtocol(MessageProtocol.BES);
    }
}
