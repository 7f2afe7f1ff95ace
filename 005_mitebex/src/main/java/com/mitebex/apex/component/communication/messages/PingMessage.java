/*
 * A ping travelling over the message bus between two bus URLs, stamped with its creation time and
 * the id of its first sender. Routing favours only subscribers whose bus URL equals the target
 * URL. Swapping source and target lets the same object route back the other way.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.Date;

public class PingMessage extends MessageBusMessageImpl
{
    /**
     * Not set by the constructor, so it stays 0 until setSourceNodeId is called.
     */
    private long sourceNodeId;
    private long originalSenderId;
    private String sourceUrl;
    private String targetUrl;
    private Date sendTime;
    
    public PingMessage(final long originalSenderId, final String sourceUrl, final String targetUrl) {
        final boolean z = DelayableNotificationMessage.z;
        this.originalSenderId = originalSenderId;
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
        this.sendTime = new Date();
        if (TelviRoObject.z) {
            DelayableNotificationMessage.z = !z;
        }
    }
    
    /**
     * Gives 2 only when the criteria's MESSAGE_BUS_URL equals targetUrl. Null criteria, a missing
     * property or any other URL give 0.
     */
    public int scoreSubscriber(final RoutingCriteria criteria) {
        if (criteria == null) {
            return 0;
        }
        final String value = criteria.get(RoutingProperty.MESSAGE_BUS_URL);
        if (value == null) {
            return 0;
        }
        if (value.equals(this.targetUrl)) {
            return 2;
        }
        return 0;
    }
    
    public boolean isTransient() {
        return true;
    }
    
    public boolean isImmediatePost() {
        return true;
    }
    
    /**
     * After a swap, a ping from A to B routes to subscribers at A.
     */
    public void switchSourceTarget() {
        final String s = this.sourceUrl;
        this.sourceUrl = this.targetUrl;
        this.targetUrl = s;
    }
    
    public String getSourceUrl() {
        return this.sourceUrl;
    }
    
    public Date getSendTime() {
        return this.sendTime;
    }
    
    public long getOriginalNodeId() {
        return this.originalSenderId;
    }
    
    public long getSourceNodeId() {
        return this.sourceNodeId;
    }
    
    public void setSourceNodeId(final long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }
}
