/*
 * Sends each message part over a connection taken just for that send. The task connects when the
 * transport holds no connection, sends the part with the current split index, and checks the
 * connection back in. A split index resets per notification and rises after every attempt. Connect
 * failures are rethrown as recoverable transport errors.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class SmppTransmitterTask extends AbstractBunchOutboundEngineTask {
	private SmppOutboundTaskHelper taskHelper;

	private int splitIndex;

	@Override
	public EngineTransport createEngineTransport() {
		taskHelper = new SmppOutboundTaskHelper((SmppDeviceEngine) getDeviceEngine());
		return new SmppTransmitterTransport();
	}

	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String skyPilotId) {

		AbstractSmppOutboundTransport engineTransport = (AbstractSmppOutboundTransport) getEngineTransport();
		// Connects only when the transport holds no connection.
		if (engineTransport.getConnection() == null) {
			try {
				engineTransport.connect();
			} catch (Exception e) {
				// Any exception from connect, unchecked ones included, is reported as a
				// recoverable transport failure.
				throw new TransportRecoverableException(e);
			}
		}

		try {
			SmppServerSetting setting = (SmppServerSetting) getResource().getSetting("");

			getTaskHelper().sendMessage(engineTransport, setting, notification, skyPilotId, getSplitIndex());
		} finally {
			// The index rises and the connection is checked in even when sendMessage throws, so
			// one failed part does not keep a pooled connection held.
			setSplitIndex(getSplitIndex() + 1);
			if (engineTransport.getConnection() != null) {
				engineTransport.getConnection().checkIn();
			}
		}

		return null;
	}

	@Override
	protected void stop() {
		EngineTransport engineTransport = getEngineTransport();
		if (engineTransport != null) {
			// In the transmitter transport built here, disconnect drops the connection only on
			// session timeout or when it is invalid.
			engineTransport.disconnect();
		}
	}

	@Override
	protected List<String> getSplittedMessage(LiveNotification notification) {

		return getTaskHelper().getSplittedMessage(notification);
	}

	private SmppOutboundTaskHelper getTaskHelper() {
		return taskHelper;
	}

	@Override
	protected void onBeginProcessNotification(LiveNotification notification) {
		setSplitIndex(0);
	}

	private int getSplitIndex() {
		return splitIndex;
	}

	private void setSplitIndex(int splitIndex) {
		this.splitIndex = splitIndex;
	}
}
