/*
 * Adds a validate step and a device override to a recipient; the override is set from a name and
 * address.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.model.engines.providers.UserServiceProvider;

public interface DeviceScriptObject extends RecipientScriptObject {

    void validate();

    boolean hasDeviceOverride();

    /**
     * Reports through its boolean whether the override was set.
     */
    boolean setDeviceOverride(String deviceName, String deviceAddress);

    String getDeviceAddressOverride();

    UserServiceProvider getDeviceProviderOverride();

}
