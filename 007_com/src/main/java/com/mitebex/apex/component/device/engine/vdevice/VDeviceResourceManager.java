/*
 * A resource manager for vdevices, which sets the base ResourceManager's protocol to VDEVICE when
 * constructed.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * VDevice resource manager
 */
public class VDeviceResourceManager extends ResourceManager {
    public VDeviceResourceManager() {
        setProtocol(MessageProtocol.VDEVICE);
    }
}
