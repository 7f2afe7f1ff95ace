/*
 * Stores voicemail retry settings for one message panel, which it refers to by numeric id rather
 * than by object, with defaults of 0 retries and an interval of 60.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

public class MessagePanelHandlingOption extends AbstractModelWithUuid {

    private static final long serialVersionUID = 1L;
    
    private static final int DEFAULT_NUM_RETRIES = 0;
    private static final int DEFAULT_RETRY_INTERVAL = 60;
    
    private long messagePanelId;
    
    /**
     * The field initializers and resetVoicemailRetryValues share the same two constants, so a
     * reset returns exactly to the values a new instance starts with.
     */
    private int voicemailNumRetries = DEFAULT_NUM_RETRIES;
    private int voicemailRetryInterval = DEFAULT_RETRY_INTERVAL;

    @Override
    public String toString() {
        return "MessagePanelHandlingOption{" +
                "messagePanelId=" + messagePanelId +
                ", voicemailNumRetries=" + voicemailNumRetries +
                ", voicemailRetryInterval=" + voicemailRetryInterval +
                '}';
    }
    
    public long getMessagePanelId() {
        return messagePanelId;
    }
    
    public void setMessagePanelId(long messagePanelId) {
        this.messagePanelId = messagePanelId;
    }
    
    public int getVoicemailNumRetries() {
        return voicemailNumRetries;
    }
    
    /**
     * Neither this setter nor the interval setter checks its range; negative or zero values are
     * stored as given.
     */
    public void setVoicemailNumRetries(int voicemailNumRetries) {
        this.voicemailNumRetries = voicemailNumRetries;
    }
    
    public int getVoicemailRetryInterval() {
        return voicemailRetryInterval;
    }
    
    public void setVoicemailRetryInterval(int voicemailRetryInterval) {
        this.voicemailRetryInterval = voicemailRetryInterval;
    }
    
    public void resetVoicemailRetryValues() {
    	voicemailNumRetries = DEFAULT_NUM_RETRIES;
        voicemailRetryInterval = DEFAULT_RETRY_INTERVAL;
    }
}
