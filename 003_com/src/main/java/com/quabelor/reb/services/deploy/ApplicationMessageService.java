/*
 * Declares building the NotificationCommodity of one notification for a recipient, event and
 * device type, and handling the reply to a source notification. It also declares reading the voice
 * content and the conference response choices of a live notification.
 */
package com.quabelor.reb.services.deploy;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.helper.xstream.voice.VoiceXML;
import java.util.List;

/**
 * The content of the notifications of message panel events (per device and recipient) and the
 * handling of the replies to them.
 */
public interface ApplicationMessageService
{
    NotificationCommodity handleApplicationMessage(Recipient recipient, Event event, DeviceType deviceType, long notificationId, Notification notification);

    /**
     * Takes a NotificationCommodity as interactionVariables, the same type that
     * handleApplicationMessage returns.
     */
    void handleResponse(SourceNotification sourceNotification, NotificationEvent notificationEvent, NotificationCommodity interactionVariables);

    /**
     * Returns the voice content as a VoiceXML object, chosen by person id and live notification
     * id.
     */
    VoiceXML getVoiceContentAsVoiceXml(long personId, long liveNotifId);

    /**
     * Looks up response choices by the live notification id alone.
     */
    List<ResponseChoice> getConferenceResponses(long liveNotifId);
}
