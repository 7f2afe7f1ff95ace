/*
 * Sends each outbound notification as one or more message parts through a transceiver transport.
 * Splitting and sending are delegated to a helper built from the device engine. The helper is
 * built when the transport is created, so that call must come first. A split index tells the
 * helper which part is being sent: it resets at the start of each notification and rises after
 * every send attempt.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class SmppTransceiverOutboundTask extends AbstractBunchOutboundEngineTask {

	/**
	 * Built only in createEngineTransport; until then getSplittedMessage and sendNotification
	 * would see null.
	 */
	private SmppOutboundTaskHelper taskHelper;

	private static final String settingName = "";
	private int splitIndex;

	@Override
	public EngineTransport createEngineTransport() {
		taskHelper = new SmppOutboundTaskHelper((SmppDeviceEngine) getDeviceEngine());
		return new SmppTransceiverOutboundTransport();
	}

	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String skyPilotId) {

		try {
			AbstractSmppOutboundTransport engineTransport = (AbstractSmppOutboundTransport) getEngineTransport();
			SmppServerSetting setting = (SmppServerSetting) getResource().getSetting(settingName);

			getTaskHelper().sendMessage(engineTransport, setting, notification, skyPilotId, getSplitIndex());
		} finally {
			// Runs even when sendMessage throws, so a failed part still uses up its index: if part
			// 0 fails, the next call sends with index 1.
			setSplitIndex(getSplitIndex() + 1);
		}

		// No response message is built; the result of the send is not carried back to the caller.
		return null;
	}

	@Override
	protected void stop() {
		EngineTransport engineTransport = getEngineTransport();
		if (engineTransport != null) {
			// For the transceiver transport built here, disconnect checks the pooled connection
			// back in.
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
