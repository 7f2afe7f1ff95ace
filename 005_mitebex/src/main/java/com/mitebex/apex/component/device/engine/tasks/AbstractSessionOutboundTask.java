/*
 * Sends a batch of outbound notifications over one transport session that is kept between calls
 * and is only connected again once the session utility reports a timeout. processMessages opens
 * the session when needed, passes each notification to processOneLiveNotification (which sends
 * every split part and reports one status event), and calls restart after a failed notification
 * unless shutdown has begun. If opening the session throws, invalidAllLiveNotificaitons reports a
 * connection failure for every notification and nothing is sent. The finally block disconnects and
 * resets the session whenever it has timed out.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.datavalidation.AbstractDEDataValidation;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Base task of the Outbound task using Engine Transport as a model, will process notification message through open and
 * closed sessions, i.e. serial. Will not set lastSplittedNotification when sending the message.
 */
public abstract class AbstractSessionOutboundTask extends AbstractOutboundEngineTask {

	/**
	 * One instance per task, so whatever session state it keeps for getResource() carries over
	 * between processMessages calls on this task.
	 */
	private final SessionUtility sessionUtility = new SessionUtility();

	@Override
	public void processMessages() {
		List<LiveNotification> liveNotifications = getOutboundJob();
		// Cleared only when connect or startSession throws; the send loop is then skipped.
		boolean sessionAvailable = true;
		try {
			// Runs before the timeout check so the transport is configured before any connect
			// below.
			setEngineTransportEnvironment();
			if (this.getSessionUtility().isSessionTimeout(getResource())) {
				try {
					this.getEngineTransport().connect();
					this.getSessionUtility().startSession(getResource());
				} catch (Exception exception) {
					sessionAvailable = false;
					this.getSessionUtility().resetSession(getResource());
					invalidAllLiveNotificaitons(liveNotifications, exception);
				}
			}

			if (sessionAvailable) {
				for (LiveNotification liveNotification : liveNotifications) {
					// After a failed notification the transport is reconnected before the next
					// one, unless the task is shutting down. The loop still goes on with the
					// remaining notifications.
					if (!processOneLiveNotification(liveNotification)) {
						if (!isShutdown()) {
							restart();
						}
					}
					// Checked after each notification, so the one in progress always finishes
					// before the loop stops.
					if (isShutdown()) {
						break;
					}
				}
			}
			logDebug(LogMessages.FINISHED_PROCESSING_JOB);
			
		} finally {
			// Close the session once it has timed out.
			if (this.getSessionUtility().isSessionTimeout(getResource())) {
				// This also runs when an exception escapes the block above.
				this.resetSession();
			}
			
		}
	}

	/**
	 * Returns false if any exception ended the send. On success the reported status is the last
	 * part's response. On failure it is a delivery-failure event for
	 * TransportUnrecoverableException, otherwise a connection-failure event. Every report from
	 * here carries serial number 0.
	 */
	private boolean processOneLiveNotification(LiveNotification liveNotification) {
		ProcessNotificationResponseMessage status = null;
		boolean success = true;
		
		try {
			List<String> parts = getSplittedMessage(liveNotification);
			onBeginProcessNotification(liveNotification);
			
			for (String part : parts) {
				// Validation runs again before every part, not once per notification.
				AbstractDEDataValidation.checkNotificationData(getDeviceEngine().getProtocol(), liveNotification);
				// Each part's response overwrites the previous one, so with three parts only the
				// third is reported.
				status = sendNotification(liveNotification, part);
			}
			onSuccessEndProcessNotification(liveNotification);
			
		} catch (final TransportUnrecoverableException ex) {
			status = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
			        liveNotification.getId(), ex.getRawMessage(), getDeviceEngine().getNode(), true);
			logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), ex);
			success = false;

		} catch (final Exception ex) {
			status = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(
			        liveNotification.getId(), getErrorMessage(ex), getDeviceEngine().getNode(), true);
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), ex);
			success = false;
		}
		
		// Null when the parts list is empty or the final send returned null, and then nothing is
		// reported.
		if (null != status) {
			status.setSerialNumber(0);
			status.setCompanyName(liveNotification.getCompanyName());
			getDeviceEngine().updateEvent(status);
		}
		return success;
	}
	
	/**
	 * Emits one connection-failure event per notification, all carrying the same error. Unlike
	 * processOneLiveNotification, no serial number is set here.
	 */
	private void invalidAllLiveNotificaitons(List<LiveNotification> liveNotifications, Exception error) {
		for (LiveNotification liveNotification: liveNotifications) {
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), error);
			ProcessNotificationResponseMessage status
				=NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(
			        liveNotification.getId(), getErrorMessage(error), getDeviceEngine().getNode(), true);
			status.setCompanyName(liveNotification.getCompanyName());
			getDeviceEngine().updateEvent(status);
		}
	}

	/**
	 * Failures are only logged, so the next notification runs on whatever state the transport is
	 * left in.
	 */
	private void restart() {
		try {
			this.getEngineTransport().disconnect();
			this.getEngineTransport().connect();
			this.getSessionUtility().startSession(getResource());
		} catch (Exception exception) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, getDeviceEngine().getProtocol().toString(), exception);
		}
	}

	/**
	 * A disconnect failure is logged and skips the session reset on the next line.
	 */
	private void resetSession() {
		try {
			this.getEngineTransport().disconnect();
			this.getSessionUtility().resetSession(getResource());
		} catch (Exception exception) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, getDeviceEngine().getProtocol().toString(), exception);
		}
	}

	private SessionUtility getSessionUtility() {
		return sessionUtility;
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
