/*
 * Keeps a database-backed queue of outbound messages through Hibernate. enqueue stores a message
 * as not processing and stamps its save time. dequeue picks unprocessed messages for one company,
 * claims each under a row lock in its own transaction, returns their XML and deletes the claimed
 * rows. At the end it frees rows that have been marked processing for over two minutes.
 * updateOldMessage and deleteOldMessage age messages by save time: the first detaches old messages
 * from their agent, the second deletes old messages that have no agent.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.APIAOutboundQueueDAO;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class APIAOutboundQueueDAOImpl extends HibernateDaoSupport implements APIAOutboundQueueDAO { 
    /**
     * Two minutes in milliseconds (120,000); updateQueue subtracts it from the current time to get
     * the cutoff for stale processing flags.
     */
    private static final long TIMEOUT = (2 * 60* 1000);
    /**
     * A message addressed to an agent matches only that agent; a message with no agent matches any
     * of the given services. Rows already being processed are excluded, and ordering by id after
     * priority keeps equal-priority messages first-in, first-out.
     */
    private static final String QUERY_QUEUEED_MESSAGES =
        "select  message from com.mitebex.apex.model.apia.OutboundMessageImpl as message where " +
        "((message.agentExternalId is not null and message.agentExternalId = :agentExternalId) or " +
        "(message.agentExternalId is null and message.domainService in (:services))) and " +
        "(message.companyId = :companyId) and message.processing = false " +
        "order by message.priority, message.id";
    /**
     * The accesstime <> 0 test skips rows that were never stamped by dequeue.
     */
    private static final String UPDATE_QUEUEED_MESSAGES =
        "update com.mitebex.apex.model.apia.OutboundMessageImpl set processing = false " +
        "where accesstime <> 0 and accesstime < :timeout and processing = true ";
    /**
     * Clearing agentExternalId moves an old message onto the services branch of the dequeue query,
     * so any agent serving those services can take it.
     */
    private static final String UPDATE_OLD_QUEUEED_MESSAGES =
        "update com.mitebex.apex.model.apia.OutboundMessageImpl set agentExternalId = null " +
        "where saveTime <> 0 and saveTime < :timeout and agentExternalId is not null ";
    /**
     * Only agent-less messages qualify, so a message addressed to an agent becomes deletable only
     * once updateOldMessage has cleared its agent.
     */
    private static final String QUERY_DELETE_OLD_QUEUEED_MESSAGES =
        "select message from com.mitebex.apex.model.apia.OutboundMessageImpl as message where " +
        "message.agentExternalId is null and message.saveTime <> 0 and message.saveTime < :timeout";
    
    public APIAOutboundQueueDAOImpl() {
    }

    public void enqueue(OutboundMessage msg) {
        if (msg == null) {
            throw new TelviRoNullArgumentException("msg");
        }
        // Reset so the dequeue query, which requires processing = false, can see the message; the
        // save time in epoch milliseconds drives both age cutoffs.
        msg.setProcessing(false);
        msg.setSaveTime(new Date().getTime());
        getHibernateTemplate().save(msg);
    }

    @SuppressExceptionLogging
    public List<String> dequeue(long companyId, String agentExternalId, String[] services, int maxReturned) {
        if (services == null) {
            throw new TelviRoNullArgumentException("services");
        }

        // maxReturned sizes the lists and caps the query; a negative value makes the ArrayList
        // constructor throw IllegalArgumentException.
        List<String> result = new ArrayList<String>(maxReturned);

        Query query = getSession().createQuery(QUERY_QUEUEED_MESSAGES);
        query.setString("agentExternalId", agentExternalId);
        query.setLong("companyId", companyId);
        // The cast selects the Object[] overload so each service becomes one element of the IN
        // list.
        query.setParameterList("services", (Object[])services);
        query.setMaxResults(maxReturned);

        List msgs = query.list();
        List deleteMsgs = new ArrayList<OutboundMessage>(maxReturned);
        if(msgs != null) {
            for (OutboundMessage msg : (List<OutboundMessage>)msgs) {
                // Each message gets its own transaction, so a failure rolls back only that message
                // and the loop continues.
                Transaction transaction = getSession().beginTransaction();

                try {
                    // The UPGRADE lock followed by refresh re-reads the processing flag under the
                    // lock, because another dequeuer may have claimed the row after the list query
                    // ran.
                    getSession().lock(msg, LockMode.UPGRADE);
                    getSession().refresh(msg);
                    if (msg.isProcessing()) {
                        transaction.rollback();
                        continue;
                    }
                    msg.setProcessing(true);
                    msg.setAccesstime(new Date().getTime());
                    transaction.commit();
                    // Added only after a successful commit; a failed commit goes to the catch and
                    // leaves the message out of both the result and the deletion list.
                    result.add(msg.getAPXML());
                    deleteMsgs.add(msg);
                }
                catch (Exception e) {
                    // the exception is logged by the ExceptionLogging aspect
                    transaction.rollback();
                }
            }
            // Claimed messages are deleted once they are returned; the flush writes the deletes to
            // the database before updateQueue runs.
            for (OutboundMessage msg : (List<OutboundMessage>)deleteMsgs) {
                getSession().delete(msg);
            }
            getSession().flush();
        }

        // Runs even when the query returned nothing.
        updateQueue();

        return result;
    }

    public void updateOldMessage(long timeoutCriterion) {
        Date currentTime = new Date();
        // For example, now = 1,000,000 and timeoutCriterion = 300,000 give a cutoff of 700,000, so
        // only messages saved before that time change.
        long timeout = currentTime.getTime() - timeoutCriterion;

        Query query = getSession().createQuery(UPDATE_OLD_QUEUEED_MESSAGES);
        query.setParameter("timeout",new Long(timeout));
        query.executeUpdate();
    }

    public List<OutboundMessage> deleteOldMessage(long timeoutCriterion) {
        Date currentTime = new Date();
        long timeout = currentTime.getTime() - timeoutCriterion;

        Query query = getSession().createQuery(QUERY_DELETE_OLD_QUEUEED_MESSAGES);
        query.setParameter("timeout",new Long(timeout));

        List msgs = query.list();

        for (OutboundMessage msg : (List<OutboundMessage>)msgs) {
            getHibernateTemplate().delete(msg);
        }

        // Returns the deleted entities so the caller can see what was removed.
        return msgs;
    }

    private void updateQueue() {
        Date currentTime = new Date();
        long timeout = currentTime.getTime() - TIMEOUT;

        Query query = getSession().createQuery(UPDATE_QUEUEED_MESSAGES);
        query.setParameter("timeout",new Long(timeout));
        query.executeUpdate();
    }
}
