/*
 * Declares handling of three inbound calls: delivery callbacks carrying a ClickatellStatus, status
 * updates per notification and node, and two-way replies carrying the from and to numbers, the
 * received date and the text.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.ClickatellStatus;
import java.util.Date;

public interface ClickatellMessagingService {

    void processCallback(String apiMsgId, String callbackId, String messageId, String clientReferenceId, Date deliveryDate, String errorDescription, ClickatellStatus type);

    void processStatusUpdate(Long notificationId, Long nodeId, String statusInfo);

    void processTwoWayMessage(String apiMsgId, Long notificationId, String fromNumber, String toNumber, Date receivedDate, String messageId, String text, String type);
}
