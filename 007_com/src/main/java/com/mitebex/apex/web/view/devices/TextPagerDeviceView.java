/*
 * Form-side view of a text pager, holding its PIN and two-way flag along with the shared
 * DeviceView fields. getDevice writes them back. A lock flag can keep the device's two-way setting
 * from being overwritten, in the same way as the base class's emergency and status locks. Changing
 * the PIN or toggling two-way resets validation.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.TextPagerDevice;

public class TextPagerDeviceView extends DeviceView
{
    private TextPagerDevice textPagerDevice;

    private String pin;
    private boolean isTwoWay;

    /**
     * View-only flag; it is never loaded from the device in populateView.
     */
    private boolean lockTwoWay = false;

    public TextPagerDeviceView()
    {
        super();
    }

    /**
     * Loads immediately; the no-argument constructor needs setDevice before getDevice.
     */
    public TextPagerDeviceView(TextPagerDevice textPagerDevice)
    {
        super();

        this.textPagerDevice = textPagerDevice;
        populateView();
    }

    private void populateView()
    {
        pin = textPagerDevice.getPin();
        isTwoWay = textPagerDevice.isTwoWay();
        super.populateView(textPagerDevice);
    }

    public void setDevice(TextPagerDevice textPagerDevice)
    {
        this.textPagerDevice = textPagerDevice;
        populateView();
    }

    /**
     * The PIN is always written; the two-way flag is written only while unlocked, and then the
     * shared fields.
     */
    public TextPagerDevice getDevice()
    {
        textPagerDevice.setPin(pin);

        if(isLockTwoWay() == false)
        {
            textPagerDevice.setTwoWay(isTwoWay);
        }

        super.populateDevice(textPagerDevice);

        return textPagerDevice;
    }

    /**
     * Resets validation on any real PIN change, null included.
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

    /**
     * Any toggle of the flag, true to false or false to true, resets validation; setting the
     * current value does not.
     */
    public void setTwoWay(boolean isTwoWay)
    {
        if(isTwoWay != this.isTwoWay)
        {
            resetValidationStatus();
        }

        this.isTwoWay = isTwoWay;
    }

    public boolean isTwoWay()
    {
        return isTwoWay;
    }


    /**
     ***************************************************************************
     *
     * @return the lockTwoWay
     *****************************************************************************/
    public boolean isLockTwoWay()
    {
        return lockTwoWay;
    }


    /*****************************************************************************
     * set the lockTwoWay to the given value
     *
     * @param lockTwoWay the lockTwoWay to set
     *****************************************************************************/
    public void setLockTwoWay(boolean lockTwoWay)
    {
        this.lockTwoWay = lockTwoWay;
    }
}
