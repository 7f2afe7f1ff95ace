package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.mitebex.apex.model.notifications.RecipientAlert;

public interface GroupAlert extends RecipientAlert {
    DeliveryStatus getDeliveryStatus();
    Date getDeliveryStatusChangedDate();
    Collection<RecipientAlert> getWorkerNotifications();
    int getNumberOfAttemptsMade();
    String getStatus();
    List<String> getActions();
    String getBrowserMessage();
}
