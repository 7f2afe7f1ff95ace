package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.model.notifications.NotificationEvent;

class RETRY extends LiveNotificationState {

		RETRY() {
			super();
		}

		@Override
		public void processResume(LiveNotification notification, NotificationEvent event){
			notification.setState(SERVICEABLE);
		}

	
	}
