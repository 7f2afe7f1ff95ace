/*
 * Supplies text-phone devices to the shared device synchronization base: new objects are
 * TextPhoneDevice instances pre-typed TEXT_PHONE, matching getDeviceType and getModelObjectClass.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.TextPhoneDevice;

public class DataSyncTextPhoneServiceImpl extends AbstractDeviceDataSynchronizationService
{
    @Override
    public Object getNewModelObject()
    {
        final TextPhoneDevice textPhoneDevice = new TextPhoneDevice();
        textPhoneDevice.setType(DeviceType.TEXT_PHONE);
        return textPhoneDevice;
    }

    @Override
    public Class getModelObjectClass()
    {
        return TextPhoneDevice.class;
    }

    @Override
    protected DeviceType getDeviceType()
    {
        return DeviceType.TEXT_PHONE;
    }
}
