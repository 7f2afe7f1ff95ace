/*
 * Form-side view of a BES device: the constructor or setDevice copies the device's address and the
 * shared DeviceView fields into the view. getDevice writes them back onto the same device object.
 * Changing the address clears the validation state.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.BESDevice;

public class BESDeviceView extends DeviceView
{
    private BESDevice besDevice;

    private String address;

    public BESDeviceView()
    {
        super();
    }

    /**
     * Binds the device and fills the view at once; the no-argument constructor leaves the device
     * null, so setDevice must be called before getDevice.
     */
    public BESDeviceView(BESDevice besDevice)
    {
        super();

        this.besDevice = besDevice;
        populateView();
    }

    private void populateView()
    {
        address = besDevice.getAddress();
        super.populateView(besDevice);
    }

    public void setDevice(BESDevice besDevice)
    {
        this.besDevice = besDevice;
        populateView();
    }

    /**
     * Writes the edited address first, then the shared fields, and returns the same instance that
     * was passed in, not a copy.
     */
    public BESDevice getDevice()
    {
        besDevice.setAddress(address);
        super.populateDevice(besDevice);

        return besDevice;
    }

    /**
     * Null-safe change check: any change, including to or from null, resets validation, while
     * setting the same address keeps it.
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
