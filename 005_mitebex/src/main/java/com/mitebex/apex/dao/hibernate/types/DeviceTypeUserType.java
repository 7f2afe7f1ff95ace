/*
 * Binds DeviceType to the shared enum user type by passing its class to EnumUserType.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.devices.DeviceType;

/**
 * Stores a {@link DeviceType} as the name of its constant.
 */
public class DeviceTypeUserType extends EnumUserType<DeviceType> {

    public DeviceTypeUserType() {
        super(DeviceType.class);
    }
}
