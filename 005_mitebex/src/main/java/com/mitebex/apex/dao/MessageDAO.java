package com.mitebex.apex.dao;

import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.List;
import java.util.Set;

/**
 * Data Access Interface for the {@link MessageBusMessage} class.
 * 
 */
public interface MessageDAO {

    /**
     * Insert command for newly posted Messages.
     * 
     * @param message
     *            {@link MessageBusMessage}
     */
    void savePostedMessage(MessageBusMessage message);

    /**
     * Insert command for a new message that has not been posted yet.
     * 
     * @param message
     *            {@link MessageBusMessage}
     */
    void saveUnpostedMessage(MessageBusMessage message);

    /**
     * Update command for unposted message.
     * 
     * @param message
     *            {@link MessageBusMessage}
     */
    void injectMessage(MessageBusMessage message);

    /**
     * Deletes a posted message.
     * 
     * @param messageId
     *            long
     */
    void delete(long messageId);

    /**
     * Deletes multiple posted messages.
     * 
     * @param messageIds
     *            Set<Long>
     */
    void delete(Set<Long> messageIds);

    /**
     * Repossesses the messages addressed to the given node.
     * 
     * @param nodeId
     *            long
     * @param clusterId
     *            Long
     */
    void reposessMessages(long nodeId, Long clusterId);

    /**
     * Marks the outstanding messages of the given node as unposted so that they may be posted to another node.
     * 
     * @param nodeId
     *            long
     */
    void unpostMessages(long nodeId);

    /**
     * Retrieves the next unposted messages for a node up to the given limit.
     * 
     * @param nodeId
     *            long
     * @param limit
     *            int
     * @return List<MessageBusMessage>
     */
    List<MessageBusMessage> getUnpostedMessagesByBusId(long nodeId, int limit);
    
    /**
     * Obtains the total unposted message count for this node.
     * 
     * @param nodeId The node id to count unposted messages for
     * @return int The count of messages unposted for this node
     */
    int getUnpostedMessageCount(long nodeId);

    /**
     * Hands the orphaned messages over to the adopting node.
     * 
     * @param adoptingNodeId
     *            long
     */
    public void adoptOrphanedMessages(long adoptingNodeId);

    /** Deletes all messages. */
    void deleteAllMessages();
}
