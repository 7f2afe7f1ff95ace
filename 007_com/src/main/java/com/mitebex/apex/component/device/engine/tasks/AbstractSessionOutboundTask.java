/*
 * Sends an outbound job of live notifications over a session-based transport. processMessages
 * prepares the transport and, when isSessionTimeout reports true for the resource, connects and
 * starts a session. It then hands each notification to processOneLiveNotification and calls
 * restart after a failure. If opening the session fails, no sends happen, and every notification
 * in the job is reported as a connection failure instead. The outcome of each notification reaches
 * the device engine through updateEvent.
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
 * Extension of AbstractOutboundEngineTask that implements a protocol
 * specific session process.
 * 
 */
public abstract class AbstractSessionOutboundTask extends AbstractOutboundEngineTask {

	public AbstractSessionOutboundTask() {
	}
	
	@Override
	public void processMessages() {			
		List<LiveNotification> liveNotifications =  getOutboundJob();
		try{
			setEngineTransportEnvironment();
			// Start session
			boolean doneProcessing = true;
			// A session is opened only when isSessionTimeout is true; otherwise the existing
			// connection and session are reused as they are.
			if (getSessionUtility().isSessionTimeout(getResource())) {
				try { 
					getEngineTransport().connect();
					getSessionUtility().startSession(getResource());
				} catch (Exception e) {	
					// Clearing doneProcessing skips the whole send loop, so the job's
					// notifications are reported failed rather than attempted.
					doneProcessing = false;
					getSessionUtility().resetSession(getResource());
					invalidAllLiveNotificaitons(liveNotifications, e);
				}
			}	
			//continue only if the session ok
			if (doneProcessing) {
				// Continue processing notifications until all are complete or shutdown initiated
				for (LiveNotification ln : liveNotifications ) {                      
					// Perform actual processing of live notification
					if (!processOneLiveNotification(ln) && !isShutdown()) {
						// Restart the communication to check the link
						restart();
					}
					// Checked after every notification, including after a restart, so a shutdown
					// ends the batch without touching the remaining notifications.
					if (isShutdown()){
						break;
					}	
				} // Move to the next notification            
			}
			logDebug(LogMessages.FINISHED_PROCESSING_JOB);
		} finally {
			// Runs even when processing throws; the transport is disconnected and the session
			// reset only if isSessionTimeout is true at this point.
			if (getSessionUtility().isSessionTimeout(getResource())) {
				resetSession();
			}
		}
	}


	/**
	 * Returns false on any exception. For a notification split into 3 parts, it validates and
	 * sends 3 times, but stResp keeps only the third part's response, so one event is updated. A
	 * TransportUnrecoverableException yields a delivery-failure event carrying its raw message.
	 * Any other exception yields a connection-failure event.
	 */
	private boolean processOneLiveNotification(LiveNotification ln) {
		boolean result = true;
		ProcessNotificationResponseMessage stResp = null;
		try {
			List<String> smList = getSplittedMessage(ln);
			onBeginProcessNotification(ln);
			for (String sm : smList) {
				//if the message can't deliver raise UnrecoverableException
				AbstractDEDataValidation.checkNotificationData(getDeviceEngine().getProtocol(), ln);
				stResp = sendNotification(ln, sm);
			}
			onSuccessEndProcessNotification(ln);
		} catch (TransportUnrecoverableException e) {
			result = false;
			stResp = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(ln.getId(),
					e.getRawMessage(), getDeviceEngine().getNode());
			logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), e);
		} catch (Exception e) {
			result = false;
			stResp = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(ln.getId(), 
					getErrorMessage(e), getDeviceEngine().getNode());	
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), e);
		}
		// stResp stays null if the split list is empty or the last send returned null; then no
		// event is updated.
		if (stResp != null) {		
			stResp.setSerialNumber(0);
			//Update the event.
			stResp.setCompanyName(ln.getCompanyName());
			getDeviceEngine().updateEvent(stResp);
		}
		return result;
	}

	/**
	 * Each notification gets its own warning and connection-failure event, all built from the same
	 * exception.
	 */
	private void invalidAllLiveNotificaitons(List<LiveNotification> liveNotifications, Exception e) {
		for (LiveNotification ltn : liveNotifications) {
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(),e);
			ProcessNotificationResponseMessage  stResp = NotificationStatusEventFactory.getInstance().
					createConnectionFailureNotificationEvent(ltn.getId(), getErrorMessage(e), getDeviceEngine().getNode());			
			stResp.setCompanyName(ltn.getCompanyName());
			getDeviceEngine().updateEvent(stResp);
		}
	}

	/**
	 * Failures are only logged, so the caller carries on to the next notification even if the link
	 * stays down.
	 */
	private void restart(){
		try { 
			getEngineTransport().disconnect();			
			getEngineTransport().connect();
			getSessionUtility().startSession(getResource());
		} catch (Exception e) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED,getDeviceEngine().getProtocol().toString(),e);
		}		
	}


	
	private void resetSession() {
		try {
			// If disconnect throws, the session reset below is skipped and only a warning is
			// logged.
			getEngineTransport().disconnect();	
			getSessionUtility().resetSession(getResource());
		} catch (Exception e) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED,getDeviceEngine().getProtocol().toString(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask#onBeginProcessNotification(com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	protected void onBeginProcessNotification(LiveNotification ln) {
		//default nothing
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask#onSuccessEndProcessNotification(com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	protected boolean onSuccessEndProcessNotification(LiveNotification ln) {
		return true;	//default nothing
	}
	
	/**
	 * @return instance of SessionUtility
	 */
	private SessionUtility getSessionUtility() {
		// A single SessionUtility per task instance; processMessages and restart share it, and so
		// does resetSession, so all three act on the same session state.
		return sessionUtility;
	}

	/* instance of session utility */
	private final SessionUtility sessionUtility = new SessionUtility();
}
