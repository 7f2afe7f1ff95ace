/*
 * Persists message-bus messages as MessageWrapper rows and manages their delivery state through
 * HQL. Each row holds a posted flag, the id of the owning bus and an optional attempt time. Saves
 * set the flag and copy the generated id back onto the message. The bulk updates move rows between
 * buses and clear posted, so getUnpostedMessagesByBusId returns those rows again. Statements run
 * by executeUpdate act on the database directly and leave objects already loaded in the session
 * unchanged.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessageDAOImpl extends HibernateDaoSupport implements MessageDAO {
	/**
	 * Hands every row of the failed bus to the promoted bus and clears posted, so all of those
	 * rows are picked up again for sending.
	 */
	private static final String REPOSSESS_MESSAGES = "update MessageWrapper set posted=false, messageBusId=:promotedBusId where messageBusId = :failedBusId";
	/**
	 * Orphans are rows with no bus id or whose bus id matches a node in STOPPED status; the status
	 * name is concatenated into the query text once, when the class loads.
	 */
	private static final String ADOPT_ORPHANS = "update MessageWrapper set posted=false, messageBusId=:promotedBusId where messageBusId is null " +
			"  or messageBusId in  (select id from com.mitebex.apex.model.location.NodeImpl where activityStatus = '" + ActivityStatus.STOPPED.toString() + "')";
	private static final String UNPOST_MESSAGES = "update MessageWrapper set posted=false where messageBusId=:restartedBusId";
	/**
	 * Selects rows that are due: unposted, on the given bus, and either never scheduled or with an
	 * attempt time no later than the bound time, ordered by id.
	 */
	private static final String GET_UNPOSTED_BY_BUS_ID = "from MessageWrapper where posted=false and messageBusId=:busId and (( attemptTime = null ) " +
																								"or (attemptTime <= :attemptTime)) order by id ";
	/**
	 * Ignores attempt time, so the count can exceed a batch: three unposted rows, one scheduled in
	 * the future, count 3 but list at most 2.
	 */
	private static final String QUERY_MESSAGE_COUNT = "select count(*) from MessageWrapper where posted=false and messageBusId=:busId";
	private static final String DELETE_MESSAGE = "delete MessageWrapper where id = :messageId";
	private static final String DELETE_MESSAGES = "delete MessageWrapper where id in (:messageIds)";
	private static final String DELETE_ALL_MESSAGES = "delete MessageWrapper ";
	
	@Override
	public void savePostedMessage(MessageBusMessage message) {
		MessageWrapper wrapper = new MessageWrapper(message, true);
		saveOrUpdate(wrapper);
		// Writing the generated id back lets callers later delete or match this exact row by
		// message id.
		message.setId(wrapper.getId());
	}

	@Override
	public void saveUnpostedMessage(MessageBusMessage message) {
		MessageWrapper wrapper = new MessageWrapper(message, false);
		saveOrUpdate(wrapper);
		message.setId(wrapper.getId());
	}
	
	@Override
	public void injectMessage(MessageBusMessage message) {
		// Unlike the two save methods, this does not copy the assigned id back to the message.
		saveOrUpdate(new MessageWrapper(message, false));
	}

	@Override
	public void delete(long messageId) {
		Query query = getSession().createQuery(DELETE_MESSAGE);
		query.setParameter("messageId", messageId, Hibernate.LONG);
		query.executeUpdate();
	}

	@Override
	public void delete(Set<Long> messageIds) {
		Query query = getSession().createQuery(DELETE_MESSAGES);
		// Every id in the set goes into one IN list, and matching rows are removed in a single
		// statement.
		query.setParameterList("messageIds", messageIds, Hibernate.LONG);
		query.executeUpdate();
	}

	@Override
	public void reposessMessages(long failedBusId, Long promotedBusId) {
		Query query = getSession().createQuery(REPOSSESS_MESSAGES);
		// Bound with an explicit LONG type, so a null promotedBusId can still be bound and leaves
		// the moved rows with no bus id.
		query.setParameter("promotedBusId", promotedBusId, Hibernate.LONG);
		query.setParameter("failedBusId", failedBusId);
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MessageBusMessage> getUnpostedMessagesByBusId(long messageBusId, int batchSize) {
		Query query = getSession().createQuery(GET_UNPOSTED_BY_BUS_ID);
		query.setParameter("busId", messageBusId);
		// The current time is bound through TimestampUTCUserType; a message whose attempt time is
		// one minute ahead is skipped until a later call.
		query.setParameter("attemptTime", new Date(), Hibernate.custom(TimestampUTCUserType.class));
		// batchSize caps the number of rows loaded per call.
		query.setMaxResults(batchSize);
		List<MessageBusMessage> unpostedMessages = new ArrayList<MessageBusMessage>();
		for (MessageWrapper messageWrapper : (Iterable<MessageWrapper>)query.list()) {
			MessageBusMessage message = messageWrapper.getMessage();
			message.setId(messageWrapper.getId());
			unpostedMessages.add(message);
		}
		return unpostedMessages;
	}
	
	private void saveOrUpdate(MessageWrapper wrapper) {
		getHibernateTemplate().saveOrUpdate(wrapper);
	}

	@Override
	public int getUnpostedMessageCount(long messageBusId) {
		Query query = getSession().createQuery(QUERY_MESSAGE_COUNT);
		query.setParameter("busId", messageBusId);
		Number result = (Number) query.uniqueResult();
		// A null count result is reported as zero.
		return result != null ? result.intValue() : 0;
	}

	@Override
	public void adoptOrphanedMessages(long newParentMessageBusId) {
		Query query = getSession().createQuery(ADOPT_ORPHANS);
		query.setParameter("promotedBusId", newParentMessageBusId, Hibernate.LONG);
		query.executeUpdate();
	}

	@Override
	public void unpostMessages(long restartedMessageBusId) {
		Query query = getSession().createQuery(UNPOST_MESSAGES);
		// Clears posted on every row of the restarted bus so the next batch query returns them
		// again.
		query.setParameter("restartedBusId", restartedMessageBusId);
		query.executeUpdate();
	}

	@Override
	public void deleteAllMessages() {
		Query query = getSession().createQuery(DELETE_ALL_MESSAGES);
		// Removes every row on every bus, posted or not.
		query.executeUpdate();
	}
}
