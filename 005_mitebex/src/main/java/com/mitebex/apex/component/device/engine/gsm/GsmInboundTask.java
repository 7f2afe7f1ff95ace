/*
 * Polls one GSM modem per run and turns the replies it finds into notification response events for
 * the device engine. processMessages takes the modem setting from the task environment and checks
 * out the matching serial-port resource. It checks that resource back in after readMessages, even
 * on failure. readMessages connects a GsmTransport through the resource's driver, polls messages
 * into a list and disconnects only on error or session timeout. It then routes received messages
 * and status reports to handlers that match the modem's notification key and post a
 * ProcessNotificationResponseMessage.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GsmInboundTask extends AbstractEngineTask {

	private final SessionUtility sessionUtility = new SessionUtility();
	private final InboundMessageProcessor processor = new InboundMessageProcessor();

	public EngineTransport createEngineTransport() {
		return new GsmTransport();
	}
	
	public void processMessages() {
		GsmModemSetting modemSetting = (GsmModemSetting) getEnvironment().get(RS_settingObj);
		Resource resource = null;
		
		EngineSerialPortSetting serialParam = new EngineSerialPortSetting();
		serialParam.setSetting(modemSetting);

		// setup the resource to be null
		setResource(null);
		
		// The resource is looked up by the wrapped modem setting; null means it is not available
		// now, and this run is skipped until the next timer tick.
		resource = getResourceManager().checkOutResourceByParamValue(RS_deviceSettingKey, serialParam);

		if (resource == null) {
			logInfo(LogMessages.RESOURCE_TEMP_UNAVAILABLE, new Object[0]);
			return;
		}

		// The finally block returns the resource even if reading throws, so later polls can check
		// it out again.
		try {
			readMessages(resource, modemSetting);
		} finally {
			getResourceManager().checkInResource(resource);
		}
	}
	
	private void readMessages(Resource resource, GsmModemSetting modemSetting) {
		
		GsmTransport transport = (GsmTransport) getEngineTransport();
		transport.setPortDriver((GsmSerialPortDriver) resource.getSetting(RS_transportDriver));
		transport.setEngineSettings(getDeviceEngine().getEngineSettings());
		
		// stays set unless polling completes, forcing a disconnect afterwards
		boolean silentMode = true;

		List messageList = new ArrayList();

		try {
			transport.setResource(resource);

			// A session is started only when a new connection is opened, so an existing connection
			// keeps its session across polls.
			if (!transport.isConnected()) {
				getSessionUtility().startSession(resource);
				transport.connect();
			}
			
			transport.pollMessage(messageList);
			
			// Reached only if polling did not throw, which lets an open connection stay up for the
			// next run.
			silentMode = false;
			
		} catch (Exception e) {
			logError(LogMessages.GSM_TRANSPORT_ERROR, new Object[]{e, modemSetting.toFormatString()});
		} finally {

			// The connection is closed after any failure, or when the session has expired;
			// resetting the session then lets the next connect start a new one.
			if (silentMode || (transport.isConnected() && getSessionUtility().isSessionTimeout(resource))) {
				try {
					transport.disconnect();
					getSessionUtility().resetSession(resource);
				} catch (Exception e2) {
					// Disconnect errors are logged rather than thrown, so any collected messages
					// are still processed.
					logError(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, new Object[]{e2});
				}
			}
		}
		
		// type 1: received message, type 3: status report
		Iterator updateMessages = messageList.iterator();
		// Processing runs after the transport is handled, and message types other than 1 and 3 are
		// ignored.
		while (updateMessages.hasNext()) {
			GsmInboundMessage gsmMessage = (GsmInboundMessage) updateMessages.next();
			if (gsmMessage.getType() == 1) {
				processReceivedMessage(modemSetting, gsmMessage);
			} else if (gsmMessage.getType() == 3) {
				processStatusReport(modemSetting, gsmMessage);
			}
		}
	}
	
	private void processReceivedMessage(GsmModemSetting modemSetting, GsmInboundMessage gsmMessage) {
		
		logDebug(LogMessages.GSM_MESSAGE_PRINTOUT, new Object[]{gsmMessage.toString()});

		// The text must carry the modem's notification key with a space separator; other messages
		// are dropped without an event.
		if (getProcessor().isAPEReplyMessag(gsmMessage.getText(), modemSetting.getNotificationKey(), ' ')) {
			long notificationId = getProcessor().extractNotifiationId(gsmMessage.getText(), modemSetting.getNotificationKey(), ' ');
			
			String response = gsmMessage.getText();
			// Without a response key the whole message text becomes the response.
			if (StringUtility.isEmptyString(modemSetting.getResponseKey()) == false) {
				response = getProcessor().extractResponse(gsmMessage.getText(), modemSetting.getResponseKey(), modemSetting.getResponseMessage());
			}
			
			ProcessNotificationResponseMessage apMessage = NotificationStatusEventFactory.getInstance().createResponseEvent(notificationId, getDeviceEngine().getNode(), "", response);
			getDeviceEngine().updateEvent(apMessage);
		}
	}

	private void processStatusReport(GsmModemSetting modemSetting, GsmInboundMessage gsmMessage) {

		logDebug(LogMessages.GSM_MESSAGE_PRINTOUT, new Object[]{gsmMessage.toString()});

		if (getProcessor().isAPEReplyMessag(gsmMessage.getText(), modemSetting.getNotificationKey(), ' ')) {
			long notificationId = getProcessor().extractNotifiationId(gsmMessage.getText(), modemSetting.getNotificationKey(), ' ');

			// Unlike received messages, status reports always go through extractResponse; an empty
			// result falls back to the user string for the terminal state.
			String status = getProcessor().extractResponse(gsmMessage.getText(), modemSetting.getResponseKey(), modemSetting.getResponseMessage());
			if (StringUtility.isEmptyString(status)) {
				status = getDeviceEngine().getUserStrings().getString(ApexNotificationLog.TERMINAL_STATE);
			}

			ProcessNotificationResponseMessage apMessage = NotificationStatusEventFactory.getInstance().createResponseEvent(notificationId, getDeviceEngine().getNode(), "", status);
			getDeviceEngine().updateEvent(apMessage);
		}
	}
	
	/**
	 * Only a transport that has been created is disconnected.
	 */
	protected void stop() {
		EngineTransport transport = getEngineTransport();
		if (transport != null) {
			transport.disconnect();
		}
	}

	private SessionUtility getSessionUtility() {
		return sessionUtility;
	}

	private InboundMessageProcessor getProcessor() {
		return processor;
	}
}
