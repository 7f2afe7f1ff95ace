/*
 * Read-only view of an event: only getters are declared, so the implementing class decides how
 * values are stored, and callers get properties, delivery windows and callback items as
 * collections.
 */
package com.mitebex.apex.model.b2c;

import com.mitebex.apex.model.messaging.NotificationCallbackItem;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface B2CEvent {
    long getId();
    String getDevicePIN();
    String getFormName();
    String getProviderName();
    String getEngineName();
    String getUserServiceProviderName();
    Map<String, String> getProperties();
    Date getCreateDate();
    String getStatus();
    String getSender();
    int getOrgId();
    List<String> getDeliveryWindows();
    short getDeviceType();
    List<NotificationCallbackItem> getCallbackUrls();
}
