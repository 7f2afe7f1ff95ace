/*
 * Runs one contact session through a phone transport. processMessages takes the contact job from
 * the task environment, checks its data and prepares the transport. processJob then attaches the
 * session, connects, calls the subclass's sendNotification and always disconnects. Any exception
 * from the session onward is reported back to the device engine as a FAILED contact event carrying
 * the exception message.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;

/**
 * 
 * Base class for contact session engine tasks.
 * 
 */
public abstract class AbstractContactEngineTask extends AbstractEngineTask {
	protected ContactJob getContactJob() {
		// Casts the stored environment entry, so it must hold a ContactJob.
		return (ContactJob) getEnvironment().get("");
	}

	/**
	 * Send the notification to the phone
	 */
	public abstract void sendNotification();

	@Override
	@SuppressExceptionLogging
	public void processMessages() {
		ContactJob contactNotificationDTO = getContactJob();

		// Runs outside the try block, so a data-check failure propagates to the caller instead of
		// producing a FAILED event.
		contactNotificationDTO.checkData();

		setEngineTransportEnvironment();
		ContactSession session = null;
		try {
			session = contactNotificationDTO.getContactSession();
			processJob(session);
		} catch (TelviRoInvalidDataException e) {
			TelviRoInvalidDataException ex = e;
			ContactSessionStatusMessage messageResponse = NotificationStatusEventFactory.getInstance()
					.createContactEvent(session.getId(), UserSessionStatus.FAILED, getDeviceEngine().getNode(), null,
							getEngineTransport().getServiceProvider(), contactNotificationDTO.getNotificationId());
			messageResponse.setMessage(ex.getMessage());
			getDeviceEngine().sendMessage(messageResponse);
			logError(LogMessages.INVALID_NOTIFICATION_DATA_ERROR, ex.getMessage());
			logStackTrace(ex);
		} catch (Exception e) {
			Exception ex = e;
			ContactSessionStatusMessage messageResponse = NotificationStatusEventFactory.getInstance()
					.createContactEvent(session.getId(), UserSessionStatus.FAILED, getDeviceEngine().getNode(), null,
							getEngineTransport().getServiceProvider(), contactNotificationDTO.getNotificationId());
			messageResponse.setMessage(ex.getMessage());
			getDeviceEngine().sendMessage(messageResponse);
			logError(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol(), ex);
			logStackTrace(ex);
		}
	}

	private void processJob(ContactSession contactSession) {
		ProcessNotificationResponseMessage messageResponse = null;
		// The cast requires a phone transport; a different transport throws ClassCastException,
		// which lands in the generic catch.
		AbstractPhoneTransport engineTransport = (AbstractPhoneTransport) getEngineTransport();
		try {
			
			// The session must be set before connect, so the transport knows which contact to
			// reach.
			engineTransport.setContactSession(contactSession);
			engineTransport.connect();
			sendNotification();
			logDebug(LogMessages.FINISHED_PROCESSING_CONTACT_SESSION, new Object[] { contactSession.getId() });
		} catch (IOException ex) {
			throw new TransportRecoverableException(ex);
		} finally {
			try {
				// Disconnect runs on success and failure; its errors are only logged, so an
				// earlier exception still reaches processMessages.
				engineTransport.disconnect();
			} catch (Exception e) {
				Exception ex = e;
				logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ex);
			}
			if (messageResponse != null) {
				getDeviceEngine().updateEvent(messageResponse);
			}
		}
	}
}
