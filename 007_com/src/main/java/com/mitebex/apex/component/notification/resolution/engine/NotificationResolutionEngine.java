/*
 * Node component that takes delayable notification messages in through submit. It is also updated
 * from contact session status and process-notification-event messages, and it consumes
 * dispatch-complete messages.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.DelayableNotificationMessage;
import com.mitebex.apex.component.communication.messages.DispatchCompleteMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.component.node.NodeComponent;

public interface NotificationResolutionEngine extends NodeComponent {

	public void submit(DelayableNotificationMessage delayableNotificationMessage);

	/**
	 * The two update overloads are chosen by the argument's static type at compile time, not by
	 * its runtime class.
	 */
	void update(ContactSessionStatusMessage contactSessionStatusMessage);

	void update(ProcessNotificationEventMessage processNotificationEventMessage);

	void consumeDispatchComplete(DispatchCompleteMessage dispatchCompleteMessage);
}
