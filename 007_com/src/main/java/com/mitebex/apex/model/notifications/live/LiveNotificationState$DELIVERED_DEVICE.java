package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class DELIVERED_DEVICE extends LiveNotificationState {

		DELIVERED_DEVICE() {
			super();
		}

		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}

		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
	}
