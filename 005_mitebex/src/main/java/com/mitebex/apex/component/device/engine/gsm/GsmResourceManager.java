/*
 * Resource manager for the GSM protocol that extends the inherited check-in: when check-in fails,
 * it closes the resource's serial port driver.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * Custom implementation of resource manager.
 *
 */
public class GsmResourceManager
    extends ResourceManager {

    private static final String PORT_DRIVER_KEY = "".intern();

    public GsmResourceManager() {

        // Fixes this manager to the GSM protocol at construction.
        setProtocol(MessageProtocol.GSM);
    }

    @Override
    public boolean checkInResource(final Resource resource) {

        boolean isSuccess = super.checkInResource(resource);
        // close the port when the resource could not be checked in
        if (!isSuccess && (resource != null)) {
            // Looked up under the same key the outbound task uses to build its transport; a
            // missing driver is skipped.
            GsmSerialPortDriver portDriver = (GsmSerialPortDriver) resource
                .getSetting(PORT_DRIVER_KEY);
            if (portDriver != null) {
                portDriver.close();
            }
        }

        return isSuccess;
    }
}
