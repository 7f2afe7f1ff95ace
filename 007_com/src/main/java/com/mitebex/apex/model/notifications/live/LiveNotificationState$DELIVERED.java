package com.mitebex.apex.model.notifications.live;

class DELIVERED extends LiveNotificationState {

		DELIVERED() {
			super();
		}

	}
