/*
 * Hibernate user type for DeviceNotificationState. The mapping logic is in
 * NotificationStateUserType; this subclass only supplies the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.device.DeviceNotificationState;

/**
 * Stores a {@link DeviceNotificationState} as the name of its state.
 */
public class DeviceNotificationStateUserType extends NotificationStateUserType<DeviceNotificationState> {

    public DeviceNotificationStateUserType() {
        super(DeviceNotificationState.class);
    }
}
