/*
 * Form-side view of a text-phone device, keeping its phone number along with the shared DeviceView
 * fields, loaded by populateView and written back by getDevice. Changing the number requires
 * validation again.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.TextPhoneDevice;

public class TextPhoneDeviceView extends DeviceView
{
    private TextPhoneDevice textPhoneDevice;

    private String phoneNumber;

    public TextPhoneDeviceView()
    {
        super();
    }

    /**
     * Binds and loads at once; with the no-argument constructor setDevice must precede getDevice.
     */
    public TextPhoneDeviceView(TextPhoneDevice textPhoneDevice)
    {
        super();

        this.textPhoneDevice = textPhoneDevice;
        populateView();
    }

    private void populateView()
    {
        phoneNumber = textPhoneDevice.getPhoneNumber();
        super.populateView(textPhoneDevice);
    }

    public void setDevice(TextPhoneDevice textPhoneDevice)
    {
        this.textPhoneDevice = textPhoneDevice;
        populateView();
    }

    /**
     * Copies the number and then the shared fields onto the bound device and returns it.
     */
    public TextPhoneDevice getDevice()
    {
        textPhoneDevice.setPhoneNumber(phoneNumber);
        super.populateDevice(textPhoneDevice);

        return textPhoneDevice;
    }

    /**
     * A null-safe change check: one number to another, or a number to null, resets the validation
     * code and test status; the same number leaves them.
     */
    public void setPhoneNumber(String phoneNumber)
    {
        if(phoneNumber == null && this.phoneNumber != null)
        {
            resetValidationStatus();
        }
        else if(phoneNumber != null && !phoneNumber.equals(this.phoneNumber))
        {
            resetValidationStatus();
        }

        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }
}
