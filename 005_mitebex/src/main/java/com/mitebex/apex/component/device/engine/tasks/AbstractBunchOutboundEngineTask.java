/*
 * Sends a job of live notifications over the engine transport in one connected pass and reports an
 * outcome per notification to the device engine. processMessages connects, hands the list to
 * processNotifications and disconnects in every case, turning an IOException into a recoverable
 * transport exception. Each notification is split into parts, and each part is validated and sent.
 * The transport is cycled whenever the provider's session size is reached, and that count carries
 * across notifications. Failures become delivery- or connection-failure events, and subclasses can
 * hook the start and end of the job and of each notification.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.datavalidation.AbstractDEDataValidation;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

public abstract class AbstractBunchOutboundEngineTask extends AbstractOutboundEngineTask {
	@Override
	public void processMessages() {
		// The job is read before connecting, so it is known even if setup or connect fails.
		List<LiveNotification> outboundJob = getOutboundJob();
		try {
			setEngineTransportEnvironment();
			getEngineTransport().connect();
			processNotifications(outboundJob);
			logDebug(LogMessages.FINISHED_PROCESSING_JOB);
		} catch (IOException ex) {
			throw new TransportRecoverableException(ex);
		} finally {
			try {
				// Runs on success and failure alike; a failing disconnect is only logged, so it
				// cannot hide the original exception.
				getEngineTransport().disconnect();
			} catch (Exception ex) {
				logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ex);
			}
		}
	}

	private void processNotifications(List<LiveNotification> queue) {
		// Counts parts sent on the current connection and is not reset per notification, so one
		// session can span several notifications.
		int sessionMessageCount = 0;
		// Declared outside the loop, so it holds the response of the last part sent or the failure
		// event built for the current notification.
		ProcessNotificationResponseMessage messageResponse = null;
		// inform the subclass a job is beginned
		onBeginProcessJob(queue);

		for (LiveNotification notification : queue) {
			try {
				List<String> splittedMesages = getSplittedMessage(notification);
				// inform the subclass a new notification is beginned
				onBeginProcessNotification(notification);
				for (String messagePart : splittedMesages) {
					// reconnect once the session limit of the provider is reached
					if (sessionMessageCount >= notification.getDeliveryProvider().getSessionMaxSize()) {
						getEngineTransport().disconnect();
						getEngineTransport().connect();
						sessionMessageCount = 0;
					}

					AbstractDEDataValidation.checkNotificationData(getDeviceEngine().getProtocol(), notification);
					messageResponse = sendNotification(notification, messagePart);
					sessionMessageCount++;
					// Only the remaining parts of this notification are skipped; the success hook
					// below still runs and later notifications are still sent.
					if (messageResponse != null && (messageResponse.getStatus() == NotificationEventStatus.DELIVERY_FAILURE
							|| messageResponse.getStatus() == NotificationEventStatus.CONNECTION_FAILURE)) {
						// leave this loop if a delivery or connection failure occurs
						break;
					}
				}
				// inform the subclass a notification has finished
				onSuccessEndProcessNotification(notification);
			} catch (TransportUnrecoverableException ex) {
				TransportUnrecoverableException exception = ex;
				// An unrecoverable transport error becomes a delivery-failure event carrying the
				// exception's raw message.
				messageResponse = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notification.getId(),
						exception.getRawMessage(), getDeviceEngine().getNode(), true);

				logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), exception);
			} catch (Exception ex) {
				Exception exception = ex;
				// Any other exception becomes a connection-failure event, and the loop goes on to
				// the next notification.
				messageResponse = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(notification.getId(),
						getErrorMessage(exception), getDeviceEngine().getNode(), true);
				logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), exception);
			} finally {
				// Checked after every notification, even after an exception; returning here skips
				// the event update for this notification but still ends the job.
				if (isShutdown()) {
					// leave this loop because the engine was stopped
					onEndProcessJob(queue);
					return;
				}
			}
			if (messageResponse != null) {
				// Serial number is set to 0 before the event is passed to the device engine.
				messageResponse.setSerialNumber(0);
				messageResponse.setCompanyName(notification.getCompanyName());
				getDeviceEngine().updateEvent(messageResponse);
			}
		}
		// inform the subclass a job is finished
		onEndProcessJob(queue);
	}

	protected void onBeginProcessJob(List<LiveNotification> queue) {
	}

	protected void onEndProcessJob(List<LiveNotification> queue) {
	}

	@Override
	protected void onBeginProcessNotification(LiveNotification notification) {
	}

	@Override
	protected boolean onSuccessEndProcessNotification(LiveNotification notification) {
		// Default reports success; processNotifications does not read the result.
		return true;
	}
}
