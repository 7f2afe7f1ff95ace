/*
 * Form-side view of an instant-message device, holding its address along with the shared
 * DeviceView fields. populateView loads both from the device, getDevice writes both back, and a
 * changed address forces the device to be validated again.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.InstantMsgDevice;

public class InstantMsgDeviceView extends DeviceView
{
    private InstantMsgDevice instantMsgDevice;

    private String address;

    public InstantMsgDeviceView()
    {
        super();
    }

    /**
     * Loads the view immediately; with the no-argument constructor the device stays null until
     * setDevice.
     */
    public InstantMsgDeviceView(InstantMsgDevice instantMsgDevice)
    {
        super();

        this.instantMsgDevice = instantMsgDevice;
        populateView();
    }

    private void populateView()
    {
        address = instantMsgDevice.getAddress();
        super.populateView(instantMsgDevice);
    }

    public void setDevice(InstantMsgDevice instantMsgDevice)
    {
        this.instantMsgDevice = instantMsgDevice;
        populateView();
    }

    /**
     * Applies the address before the shared fields and returns the same device instance it was
     * given.
     */
    public InstantMsgDevice getDevice()
    {
        instantMsgDevice.setAddress(address);
        super.populateDevice(instantMsgDevice);

        return instantMsgDevice;
    }

    /**
     * Null-safe comparison: for example, changing from one address to another, or clearing it to
     * null, resets validation, while re-entering the current address does not.
     */
    public void setAddress(String address)
    {
        if(address == null && this.address != null)
        {
            resetValidationStatus();
        }
        else if(address != null && !address.equals(this.address))
        {
            resetValidationStatus();
        }

        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }
}
