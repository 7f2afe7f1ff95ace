/*
 * Form-side view of a virtual device, keeping its VirtualType along with the shared DeviceView
 * fields. populateView loads both from the device and getDevice writes both back. Choosing a
 * different virtual type resets validation, in the same way as a changed contact field on the
 * other device views.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VirtualType;

public class VirtualDeviceView
        extends DeviceView
{
    private VirtualDevice virtualDevice;

    private VirtualType virtualType;

    public VirtualDeviceView()
    {
        super();
    }

    /**
     * Loads immediately; the no-argument constructor leaves the device null until setDevice.
     */
    public VirtualDeviceView(VirtualDevice virtualDevice)
    {
        super();

        this.virtualDevice = virtualDevice;
        populateView();
    }

    private void populateView()
    {
        virtualType = virtualDevice.getVirtualType();
        super.populateView(virtualDevice);
    }

    public void setDevice(VirtualDevice virtualDevice)
    {
        this.virtualDevice = virtualDevice;
        populateView();
    }

    /**
     * Sets the virtual type and then the shared fields on the bound device, returning the same
     * instance.
     */
    public VirtualDevice getDevice()
    {
        virtualDevice.setVirtualType(virtualType);
        super.populateDevice(virtualDevice);

        return virtualDevice;
    }

    public VirtualType getVirtualType()
    {
        return virtualType;
    }

    /**
     * Uses equals for the comparison, with null handled explicitly, so only a different type
     * resets validation.
     */
    public void setVirtualType(VirtualType virtualType)
    {
        if ((virtualType == null) && (this.virtualType != null))
        {
            resetValidationStatus();
        }
        else if ((virtualType != null) && !(virtualType.equals(this.virtualType)))
        {
            resetValidationStatus();
        }

        this.virtualType = virtualType;
    }
}
