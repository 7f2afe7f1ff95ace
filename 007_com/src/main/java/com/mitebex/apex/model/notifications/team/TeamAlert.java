package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import java.util.Collection;
import java.util.Date;

import com.mitebex.apex.model.notifications.RecipientAlert;

public interface TeamAlert extends RecipientAlert {
    DeliveryStatus getDeliveryStatus();
    Date getDeliveryStatusChangedDate();
    String getBrowserMessage();
    Collection<RecipientAlert> getWorkerNotifications();
    int getNumberOfAttemptsMade();
    String getStatus();
}
