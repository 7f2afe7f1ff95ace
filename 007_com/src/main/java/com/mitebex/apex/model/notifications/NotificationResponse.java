/*
 * A read-only view of a received response: it declares getters only, so implementations can keep
 * their fields fixed.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;

import java.util.Date;

/**
 * A response received to a notification: the response text, when it was received, the type of
 * device it came from and how it contributes to the outcome of the event.
 */
public interface NotificationResponse {
    String getResponse();
    Date getResponseTime();
    DeviceType getDeviceType();
    Contribution getContribution();
}
