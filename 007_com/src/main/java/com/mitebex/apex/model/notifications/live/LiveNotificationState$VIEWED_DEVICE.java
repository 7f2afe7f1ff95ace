package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class VIEWED_DEVICE extends LiveNotificationState {

		VIEWED_DEVICE() {
			super();
		}


		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}
	}
