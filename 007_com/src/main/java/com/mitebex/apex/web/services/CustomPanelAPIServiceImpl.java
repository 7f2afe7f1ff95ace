/*
 * Accepts a user's reply to a notification, checks the notification, and passes the reply to
 * NotificationService as a received response.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.PersonService;

public class CustomPanelAPIServiceImpl implements CustomPanelAPIService {

    /**
     * Both services are injected through setters and read through getters; nothing checks them for
     * null.
     */
    private NotificationService notificationService;
    private PersonService personService;

    /**
     * Unknown ids throw TelviRoInvalidArgumentException and completed notifications throw
     * TelviRoInvalidStateException. Otherwise the reply is injected as RECEIVED_RESPONSE. The
     * method never returns false; failures arrive as exceptions.
     */
    @Override
    public boolean processNotificationResponse(long notificationId, String responseChoice, Long userId, String deviceType) {
        Notification notification = getNotificationService().getNotification(notificationId);

        if (notification == null) {
            throw new TelviRoInvalidArgumentException("Your response cannot be processed. Invalid notification identifier.");
        } else if (notification.isCompleted()) {
            throw new TelviRoInvalidStateException("Your request has not been processed. At the time of your reply, you were no longer associated with this Event ("
                    + notification.getEventId() + ").");
        }
        // The person is looked up only after both checks pass; whatever getPerson returns,
        // including null, goes straight to injectResponseMessage.
        Person replyingUser = getPersonService().getPerson(userId);
        // responseChoice and deviceType are forwarded unchanged; the status is always
        // RECEIVED_RESPONSE.
        getNotificationService().injectResponseMessage(notificationId, NotificationEventStatus.RECEIVED_RESPONSE, responseChoice, replyingUser,
                deviceType);

        return true;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public PersonService getPersonService() {
        return personService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }
}
