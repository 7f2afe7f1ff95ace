/*
 * A virtual device whose only own state is its VirtualType. The constructor makes it an active
 * device. Its details are the type's description, and its GlobalPIN is new with nothing set on it.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent virtual device.
 *
 */
public class VirtualDevice extends DeviceImpl {

    /**
     * Type of VirtualDevice
     */
    private VirtualType virtualType;

    public VirtualDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    public VirtualType getVirtualType() {
        return virtualType;
    }

    public void setVirtualType(VirtualType virtualType) {
        this.virtualType = virtualType;
    }

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        return new GlobalPIN();
    }

    @Override
    public String getDetails() {
        // A virtual type must be set first, since it is dereferenced here.
        return getVirtualType().getDescription();
    }
}
