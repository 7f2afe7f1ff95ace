/*
 * Base class for outbound tasks that deliver live notifications. The job list is read from the
 * task's environment properties under a masked key. Subclasses supply hooks to begin processing a
 * notification, split it into message parts, send a part and finish after success. The class's
 * only own state is whether the part being handled is the last one split from a notification.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

public abstract class AbstractOutboundEngineTask extends AbstractEngineTask
{

    /**
     * Decoded at class load by this class's own decode, which uses a different key cycle from the
     * parent's private one.
     */
    private static final String OUTBOUND_JOB = decode("");

    /**
     * A plain field without synchronization, unlike the parent's atomic shutdown flag; it starts
     * as false.
     */
    private boolean lastSplittedNotification;

    protected List<LiveNotification> getOutboundJob()
    {
        // Returns null when the environment has no entry under this key. It throws
        // NullPointerException if no environment was set, because getEnvironment does no check,
        // and ClassCastException if the stored value is not a List.
        return (List<LiveNotification>) getEnvironment().get(OUTBOUND_JOB);
    }

    protected abstract void onBeginProcessNotification(LiveNotification notification);

    protected abstract boolean onSuccessEndProcessNotification(LiveNotification notification);

    protected abstract List<String> getSplittedMessage(LiveNotification notification);

    /**
     * Communication failures reach the caller as IOException or UnsupportedCommOperationException
     * instead of being handled here.
     */
    public abstract ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message) throws IOException,
            UnsupportedCommOperationException;

    protected boolean isLastSplittedNotification()
    {
        return lastSplittedNotification;
    }

    protected void setLastSplittedNotification(boolean lastSplitedNotification)
    {
        this.lastSplittedNotification = lastSplitedNotification;
    }

    //
    // Reverses the character masking applied to the environment key above.
    //
    private static String decode(String encoded)
    {
        // Unlike the parent's decode, there is no extra mask for one-character input; each
        // character is XORed with a key that repeats every five positions, and the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
