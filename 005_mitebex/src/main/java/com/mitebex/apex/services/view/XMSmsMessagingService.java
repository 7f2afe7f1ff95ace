/*
 * Receives inbound SMS traffic in three forms: a callback carrying an XMSmsStatus, a status update
 * for an organization's notification, and a two-way message carrying a mobile-originated text.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.XMSmsStatus;
import java.util.Date;

public interface XMSmsMessagingService {

    void processCallback(String internalId, String socketKey, String apiId, String protocolId, Date timestamp, String protocolProviderMessage, XMSmsStatus status);

    void processStatusUpdate(Long notificationId, Long orgId, String protocolMessage);

    void processTwoWayMessage(String sessionId, Long orgId, String apiId, String protocolId, Date timestamp, String mobileOriginatingNumber, String receivingPort, String text);
}
