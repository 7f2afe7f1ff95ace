/*
 * Persistence operations for OutboundMessage entries: enqueue adds one, dequeue returns strings
 * rather than messages, and the age methods update or delete old entries.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.apia.OutboundMessage;
import java.util.List;

public interface APIAOutboundQueueDAO {

    void enqueue(OutboundMessage message);

    List<String> dequeue(long rapid, String rapcat, String[] servernames, int resend);

    void updateOldMessage(long age);

    List<OutboundMessage> deleteOldMessage(long age);
}
