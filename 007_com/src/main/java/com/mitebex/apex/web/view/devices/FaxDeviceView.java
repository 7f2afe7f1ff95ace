/*
 * Form-side view of a fax device, holding its PhoneNumber along with the shared DeviceView fields
 * and writing both back in getDevice. A changed fax number resets validation.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.FaxDevice;
import com.mitebex.apex.model.devices.PhoneNumber;

public class FaxDeviceView extends DeviceView
{
    private FaxDevice faxDevice;

    private PhoneNumber faxNumber;

    public FaxDeviceView()
    {
        super();
    }

    /**
     * Fills the view from the device; the no-argument constructor needs a later setDevice before
     * getDevice can be used.
     */
    public FaxDeviceView(FaxDevice faxDevice)
    {
        super();

        this.faxDevice = faxDevice;
        populateView();
    }

    private void populateView()
    {
        faxNumber = faxDevice.getFaxNumber();
        super.populateView(faxDevice);
    }

    public void setDevice(FaxDevice faxDevice)
    {
        this.faxDevice = faxDevice;
        populateView();
    }

    /**
     * Writes the number and then the shared fields onto the bound device, returning the same
     * object.
     */
    public FaxDevice getDevice()
    {
        faxDevice.setFaxNumber(faxNumber);
        super.populateDevice(faxDevice);

        return faxDevice;
    }

    /**
     * The ternary yields true when the old and new numbers match, both null counting as a match.
     * Only a mismatch resets validation and stores the value, so an equal number is neither
     * reassigned nor allowed to reset.
     */
    public void setFaxNumber(PhoneNumber faxNumber)
    {
        if((faxNumber == null ? this.faxNumber == null : faxNumber.equals(this.faxNumber)) == false)
        {
            resetValidationStatus();

            this.faxNumber = faxNumber;
        }
    }

    public PhoneNumber getFaxNumber()
    {
        return faxNumber;
    }
}
