/*
 * Forwards each outbound queue operation to the injected APIAOutboundQueueDAO unchanged; that DAO
 * must be set before any call.
 */
package com.mitebex.apex.services.apia;

import com.mitebex.apex.dao.APIAOutboundQueueDAO;
import com.mitebex.apex.model.apia.OutboundMessage;

import java.util.List;

/**
 * Outbound APIA message service backed by the outbound queue DAO.
 */
public class MessageServiceImpl implements MessageService {

    /* the outbound message queue */
    private APIAOutboundQueueDAO apiaOutboundQueueDAO;

    @Override
    public void enqueue(OutboundMessage message) {
        getApiaOutboundQueueDAO().enqueue(message);
    }

    @Override
    public List<String> dequeue(long orgId, String agentId, String[] services, int maxNumReturned) {
        // The arguments go to the DAO as given; this layer does not check maxNumReturned or the
        // service names.
        return getApiaOutboundQueueDAO().dequeue(orgId, agentId, services, maxNumReturned);
    }

    @Override
    public void updateOldMessage(long age) {
        getApiaOutboundQueueDAO().updateOldMessage(age);
    }

    @Override
    public List<OutboundMessage> deleteOldMessage(long age) {
        // Returns the DAO's list of removed messages as it is.
        return getApiaOutboundQueueDAO().deleteOldMessage(age);
    }

    public APIAOutboundQueueDAO getApiaOutboundQueueDAO() {
        return apiaOutboundQueueDAO;
    }

    /**
     * Setter injection; every method reads the DAO through getApiaOutboundQueueDAO.
     */
    public void setApiaOutboundQueueDAO(APIAOutboundQueueDAO apiaOutboundQueueDAO) {
        this.apiaOutboundQueueDAO = apiaOutboundQueueDAO;
    }
}
