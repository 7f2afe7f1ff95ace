package com.mitebex.apex.model.notifications.live;

class FAILURE extends LiveNotificationState {

		FAILURE() {
			super();
		}

	}
