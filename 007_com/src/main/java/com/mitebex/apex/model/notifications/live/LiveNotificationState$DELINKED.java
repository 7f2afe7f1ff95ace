package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

class DELINKED extends LiveNotificationState {

		DELINKED() {
			super();
		}

		@Override
		public void processRecievedResponse(LiveNotification notification, NotificationEvent event){
			sendResponse(notification, event);
		}

		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			logProviderDelivered2AuditEvent(notification, event);
			if(!notification.isDelivered()){
				notification.setDelivered(true);
				sendEvent(notification, event, notification.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0);
			}
		}
	}
