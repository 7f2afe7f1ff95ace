/*
 * Bus message that names a user service provider by id. Its constructor flags it transient, the
 * same way the protocol provider message does.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

public class UserServiceProviderNotificationMessage extends MessageBusMessageImpl {

	private long userServiceProviderId;

	public UserServiceProviderNotificationMessage(long id) {
		// The id passed in can be replaced later through the setter, but the transient flag is not
		// reset.
		this.setTransient(true);
		userServiceProviderId = id;
	}

	public long getUserServiceProviderId() {
		return userServiceProviderId;
	}

	public void setUserServiceProviderId(long userServiceProviderId) {
		this.userServiceProviderId = userServiceProviderId;
	}
}
