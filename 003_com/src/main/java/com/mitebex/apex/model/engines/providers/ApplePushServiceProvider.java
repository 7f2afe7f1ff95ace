/*
 * Service provider for the Apple push protocol. It sets its protocol category on construction and
 * builds notification content holding only the device owner's active alert count. It has no
 * protocol data to validate.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.notifications.NotificationEventContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Service provider for the Apple Push Notification Service (APNS) protocol
 */
public class ApplePushServiceProvider extends ProtocolServiceProviderImpl {

    private static final long serialVersionUID = -2278442849637967796L;

    public ApplePushServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.APPLEPUSH);
    }

    @Override
    public Map<String, String> generateNotificationContent(Device d,
            NotificationEventContext context) {
        Map<String, String> result = new HashMap<String, String>();
        // The count is looked up for the device's owner through the context's alert reporting
        // service. It must be non-null, because it is unboxed for Long.toString.
        Long activeEventCount = context.getAlertReportingService()
                .getPersonActiveAlertCount(d.getOwner());
        result.put("personActiveAlerts", Long.toString(activeEventCount));
        return result;
    }

    @Override
    protected void checkProtocolData() {
    }
}
