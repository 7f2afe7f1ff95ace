/*
 * Recipient-deleted state; it overrides no handlers, so the inherited state behaviour applies to
 * every event.
 */
package com.mitebex.apex.model.notifications.device;

class DeviceNotificationState$RECIPIENT_DELETED extends DeviceNotificationState {
    private DeviceNotificationState$RECIPIENT_DELETED() {}

    DeviceNotificationState$RECIPIENT_DELETED(DeviceNotificationState$1 accessMarker) {
        this();
    }
}
