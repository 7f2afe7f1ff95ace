package com.mitebex.apex.model.notifications.live;

class QUERY_PROVIDER extends LiveNotificationState {

		QUERY_PROVIDER() {
			super();
		}
	}
