/*
 * Sends each notification part by part, opening a fresh transport connection for every part and
 * closing it right after. processMessages validates each notification, passes it to
 * processNotification, and stops after the current one once shutdown is seen. processNotification
 * flags the final part through setLastSplittedNotification(true) and reports each part's status
 * with the part index as its serial number. An exception ends the notification and reports one
 * delivery or connection failure event.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.datavalidation.AbstractDEDataValidation;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.List;

/**
 * Base task of the Outbound task using Engine Transport as a model, will process one notification message, will set
 * lastSplittedNotification when sending one messages.
 */
public abstract class AbstractSingleOutboundEngineTask extends AbstractOutboundEngineTask {

	@Override
	public void processMessages() {
		final List<LiveNotification> liveNotifications = getOutboundJob();
		setEngineTransportEnvironment();

		for (LiveNotification liveNotification : liveNotifications) {
			// This sits outside any try, so if it throws, processMessages exits and the remaining
			// notifications are not processed.
			AbstractDEDataValidation.checkNotificationData(getDeviceEngine().getProtocol(), liveNotification);
			processNotification(liveNotification);

			if (isShutdown()) {
				break;
			}
		}
	}

	@SuppressExceptionLogging
	private void processNotification(LiveNotification liveNotification) {
		ProcessNotificationResponseMessage notificationStatus = null;
		try {
			EngineTransport transport = this.getEngineTransport();
			final List<String> parts = getSplittedMessage(liveNotification);
			onBeginProcessNotification(liveNotification);
			// Reset before each notification so an earlier notification's true does not carry
			// over. With three parts the flag reads false, false, true.
			this.setLastSplittedNotification(false);
			
			for (int i = 0; i < parts.size(); i++) {
				final String part = parts.get(i);
				if (i == parts.size() - 1) {
					this.setLastSplittedNotification(true);
				}
				try {
					// Connect sits inside the try so that disconnect still runs when connect
					// itself throws.
					transport.connect();
					notificationStatus = sendNotification(liveNotification, part);
					
					logDebug(LogMessages.FINISHED_PROCESSING_PART_NOTIFICATION, liveNotification.getId());

				} finally {
					// A failed disconnect is only logged, so it neither replaces a send exception
					// nor stops the next part.
					try {
						transport.disconnect();
					} catch (Exception e) {
						logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
					}
				}

				if (null != notificationStatus) {
					// Any failure while reporting is swallowed, so the remaining parts are still
					// sent.
					try {
						notificationStatus.setCompanyName(liveNotification.getCompanyName());
						notificationStatus.setSerialNumber(i);
						getDeviceEngine().updateEvent(notificationStatus);
					} catch (Exception e) {
						// no matter any exception, will not interrupt the process
					}
				}
				
			}
			
		} catch (final TransportUnrecoverableException ex) {
			// Parts sent before the failure keep their reported statuses, and this failure event
			// for the whole notification id is added after them.
			notificationStatus = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
			        liveNotification.getId(), ex.getRawMessage(), getDeviceEngine().getNode(), true);
			logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), ex);
			// The company name comes from the notification's event here, whereas the per-part path
			// uses liveNotification.getCompanyName().
			notificationStatus.setCompanyName(liveNotification.getEvent().getCompanyName());
			getDeviceEngine().updateEvent(notificationStatus);

		} catch (final Exception ex) {
			notificationStatus = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(
			        liveNotification.getId(), getErrorMessage(ex), getDeviceEngine().getNode(), true);
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), ex);
			notificationStatus.setCompanyName(liveNotification.getEvent().getCompanyName());
			getDeviceEngine().updateEvent(notificationStatus);
		}
	}

	@Override
	protected void onBeginProcessNotification(LiveNotification liveNotification) {
		// Nothing in this implementation
	}

	@Override
	protected boolean onSuccessEndProcessNotification(LiveNotification liveNotification) {
		// Nothing in this implementation
		return true;
	}

}
