/*
 * Adds no handlers; events get the base class behaviour, mostly a warning.
 */
package com.mitebex.apex.model.notifications.device;

class RecipientDeletedState extends DeviceNotificationState {
}
