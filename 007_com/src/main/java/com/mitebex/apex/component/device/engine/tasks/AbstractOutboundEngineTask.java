package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * An abstract class that allows the implementation of engine tasks specific to OutboundDevice
 *
 */
public abstract class AbstractOutboundEngineTask extends AbstractEngineTask {
    private static final String outboundKey = decode("");

    // These are to be set by the task managing the notification States. This is set to false by default.
    private boolean lastSplittedNotification;

    protected List<LiveNotification> getOutboundJob() {
        return (List<LiveNotification>) getEnvironment().get(outboundKey);
    }

    /**
     * Processes the notification.
     * 
     * @param liveNotification
     *            the live notification
     * @param processedContent
     *            - the evaluated content of the notification to send
     * @throws IOException
     *             in case of communication error
     * @throws UnsupportedCommOperationException
     *             in case communication is not supported by the device
     * @return the log event
     */
    public abstract ProcessNotificationResponseMessage sendNotification(
            LiveNotification liveNotification,
            String processedContent)
            throws IOException, UnsupportedCommOperationException;

    /**
     * 
     * @param liveNotification
     * @return the parts the notification's message is split into
     */
    protected abstract List<String> getSplittedMessage(LiveNotification liveNotification);

    /**
     * 
     * @param liveNotification
     */
    protected abstract boolean onSuccessEndProcessNotification(LiveNotification liveNotification);

    /**
     * 
     * @param liveNotification
     */
    protected abstract void onBeginProcessNotification(LiveNotification liveNotification);

    /**
     * 
     * @return true if last splitted notifiation was sent
     */
    protected boolean isLastSplittedNotification() {
        return lastSplittedNotification;
    }

    /**
     * Keeps track of the message split
     * 
     * @param lastSplittedNotification
     */
    protected void setLastSplittedNotification(boolean lastSplittedNotification) {
        this.lastSplittedNotification = lastSplittedNotification;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 39;
                break;
            case 1:
                key = 82;
                break;
            case 2:
                key = 65;
                break;
            case 3:
                key = 105;
                break;
            default:
                key = 72;
                break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
