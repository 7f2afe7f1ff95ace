/*
 * Form-side view of an email device. It holds the address as a string taken from and written back
 * to the device with its string accessors, along with the shared DeviceView fields. Any change to
 * the address resets validation.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.EmailDevice;

public class EmailDeviceView extends DeviceView
{
    private EmailDevice emailDevice;

    private String address;

    public EmailDeviceView()
    {
        super();
    }

    /**
     * Loads the view immediately; with the no-argument constructor, setDevice must come before
     * getDevice.
     */
    public EmailDeviceView(EmailDevice emailDevice)
    {
        super();

        this.emailDevice = emailDevice;
        populateView();
    }

    private void populateView()
    {
        address = emailDevice.getAddressAsString();
        super.populateView(emailDevice);
    }

    public void setDevice(EmailDevice emailDevice)
    {
        this.emailDevice = emailDevice;
        populateView();
    }

    /**
     * Stores the edited address on the bound device, then the shared fields, and returns that same
     * instance.
     */
    public EmailDevice getDevice()
    {
        emailDevice.setAddressAsString(address);
        super.populateDevice(emailDevice);

        return emailDevice;
    }

    /**
     * A change between two values, or to or from null, clears the validation code and test status;
     * the same address leaves them alone.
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
