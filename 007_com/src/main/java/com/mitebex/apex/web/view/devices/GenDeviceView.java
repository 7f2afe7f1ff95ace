/*
 * Form-side view of a generic device, keeping its PIN along with the shared DeviceView fields and
 * writing both back through getDevice. Changing the PIN clears the validation state.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.GenDevice;

public class GenDeviceView extends DeviceView
{
    private GenDevice genDevice;

    private String pin;

    public GenDeviceView()
    {
        super();
    }

    /**
     * Binds and loads at once; otherwise setDevice must be called before getDevice.
     */
    public GenDeviceView(GenDevice genDevice)
    {
        super();

        this.genDevice = genDevice;
        populateView();
    }

    private void populateView()
    {
        pin = genDevice.getPin();
        super.populateView(genDevice);
    }

    public void setDevice(GenDevice genDevice)
    {
        this.genDevice = genDevice;
        populateView();
    }

    /**
     * Sets the PIN and then the shared fields on the bound device and returns it.
     */
    public GenDevice getDevice()
    {
        genDevice.setPin(pin);
        super.populateDevice(genDevice);

        return genDevice;
    }

    /**
     * Resets validation on a real change only; null to null or an equal string does not reset it.
     */
    public void setPin(String pin)
    {
        if(pin == null && this.pin != null)
        {
            resetValidationStatus();
        }
        else if(pin != null && !pin.equals(this.pin))
        {
            resetValidationStatus();
        }

        this.pin = pin;
    }

    public String getPin()
    {
        return pin;
    }
}
