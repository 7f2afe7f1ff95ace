package com.mitebex.apex.model.notifications.live;

class RECEIVED_RESPONSE extends LiveNotificationState {

		RECEIVED_RESPONSE() {
			super();
		}

	
	}
