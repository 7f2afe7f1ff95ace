package com.mitebex.apex.model.notifications.live;

class DUPLICATE extends LiveNotificationState {

		DUPLICATE() {
			super();
		}
	
	}
