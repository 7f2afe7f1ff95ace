/*
 * Sends notifications over an SMPP transceiver transport, one message part per sendNotification
 * call. createEngineTransport builds the shared SmppOutboundTaskHelper from the device engine and
 * returns a SmppTransceiverOutboundTransport. It must run before getSplittedMessage or
 * sendNotification, because both use the helper. onBeginProcessNotification resets splitIndex to
 * 0, and each sendNotification call passes the current index to the helper and then advances it.
 * This task never connects the transport itself, and stop only disconnects it.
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
     * Zero-based position of the part being sent within the current notification, read by
     * sendNotification and advanced after each call.
     */
    private int splitIndex;
    /**
     * Key for looking up this task's server setting on the resource, resolved once at class load.
     */
    private static final String settingName = unmask("".toCharArray());
    /**
     * Stays null until createEngineTransport runs.
     */
    private SmppOutboundTaskHelper taskHelper;
    
    public SmppTransceiverOutboundTask() {
    }

    @Override
    public EngineTransport createEngineTransport() {
        // The helper is built before the transport is returned, so later sends and splits have one
        // to delegate to.
        taskHelper = new SmppOutboundTaskHelper((SmppDeviceEngine) getDeviceEngine());
        return new SmppTransceiverOutboundTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(final LiveNotification notification, 
            final String physicalNumber) {
        try {
            // The cast relies on the transport having come from createEngineTransport.
            final AbstractSmppOutboundTransport outboundTransport = (AbstractSmppOutboundTransport) getEngineTransport();
            final SmppServerSetting duplexSetting = (SmppServerSetting) getResource().getSetting(settingName);
            getTaskHelper().sendMessage(outboundTransport, duplexSetting, notification, physicalNumber, 
                    getSplitIndex());
        } finally {
            // Advancing in finally means a failed part still moves the index on, so a notification
            // split into three parts uses indexes 0, 1 and 2.
            setSplitIndex(getSplitIndex() + 1);
        }
        // No response message is produced here.
        return null;
    }

    @Override
    protected void stop() {
        final EngineTransport transport = getEngineTransport();
        if (transport != null) {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(final LiveNotification notification) {
        return getTaskHelper().getSplittedMessage(notification);
    }

    private SmppOutboundTaskHelper getTaskHelper() {
        return taskHelper;
    }

    @Override
    protected void onBeginProcessNotification(final LiveNotification notification) {
        setSplitIndex(0);
    }

    private int getSplitIndex() {
        return splitIndex;
    }

    private void setSplitIndex(int value) {
        splitIndex = value;
    }

    /** Decodes a masked string literal by XOR-ing each character with a rotating key. */
    private static String unmask(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Key values repeat with period five over the index; for example index 7 gives 7 % 5 = 2,
     * which returns 46.
     */
    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 78;
            case 1:
                return 41;
            case 2:
                return 46;
            case 3:
                return 49;
            default:
                return 70;
        }
    }

}
