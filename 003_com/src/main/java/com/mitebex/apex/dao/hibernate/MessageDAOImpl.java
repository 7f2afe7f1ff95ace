/*
 * Stores message-bus messages through Hibernate by wrapping each one in a MessageWrapper that
 * carries a posted flag, and reads them back by unwrapping and copying the wrapper's identifier
 * onto the message. The other operations run single HQL or native SQL statements that delete,
 * reassign, unpost, count or look up rows. Every query text and parameter name is a static string
 * built once by the static initializer, which passes each literal through prepare and then decode.
 * Class initialization finishes that work before any method can run a query.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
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
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of MessageDAO that uses Hibernate's HibernateDaoSupport
 * to persist message to the database. All messages are saved
 * using the MessageWrapper wrapper class.
 *
 */
public class MessageDAOImpl extends HibernateDaoSupport implements MessageDAO {
    
	/**
	 * Creates the wrapper with the flag set to true, then copies the identifier that saveOrUpdate
	 * assigned back onto the caller's message, so the message can later be passed by id to delete
	 * or getMessage.
	 */
	public void savePostedMessage(MessageBusMessage message) {
		MessageWrapper mw = new MessageWrapper(message, true);
		saveOrUpdate(mw);
		message.setId(mw.getId());
	}

	/**
	 * Same as savePostedMessage, except that the wrapper's flag is false.
	 */
	public void saveUnpostedMessage(MessageBusMessage message) {
		MessageWrapper mw = new MessageWrapper(message, false);
		saveOrUpdate(mw);
		message.setId(mw.getId());
	}
	
	/**
	 * Unlike the two save methods, this does not copy the wrapper's identifier back, so the
	 * message's own id is left unchanged.
	 */
	public void injectMessage(MessageBusMessage message) {
		saveOrUpdate(new MessageWrapper(message, false));
	}

	public void delete(long id) {
		Query query = getSession().createQuery(DELETE_MESSAGE);
		// The id is bound with an explicit LONG type rather than an inferred one.
		query.setParameter(STRINGS[6], id, Hibernate.LONG);
		query.executeUpdate();
	}

	public void delete(Set<Long> ids) {
		Query query = getSession().createQuery(DELETE_MESSAGE);
		// setParameterList expands the set into the query's list parameter.
		query.setParameterList(STRINGS[2], ids, Hibernate.LONG);
		query.executeUpdate();
	}
	
	public void reposessMessages(long oldNodeId, Long newNodeId) {
		Query query = getSession().createQuery(REPOSSESS_MESSAGES);
		// The new node id is a nullable Long, so its type is given explicitly and a null value can
		// still be bound.
		query.setParameter(STRINGS[0], newNodeId, Hibernate.LONG);
		query.setParameter(STRINGS[7], oldNodeId);
		query.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	public List<MessageBusMessage> getUnpostedMessagesByBusId(long busId, int batchSize) {
		Query query = getSession().createQuery(GET_UNPOSTED_BY_BUS_ID);
		query.setParameter(STRINGS[4], busId);
		// The current time is bound through the UTC timestamp user type, not the default Date
		// mapping.
		query.setParameter(STRINGS[5], new Date(), Hibernate.custom(TimestampUTCUserType.class));
		// Caps the rows returned at batchSize.
		query.setMaxResults(batchSize);
		
		List<MessageWrapper> wrapperList = query.list();
		List<MessageBusMessage> messageList = new ArrayList<MessageBusMessage>();
		// Each wrapper's identifier is copied onto its message, as the save methods do. An empty
		// result gives an empty list.
		for (MessageWrapper wrapper : wrapperList) {
			MessageBusMessage message = wrapper.getMessage();
			message.setId(wrapper.getId());
			messageList.add(message);
		}
		return messageList;
	}
	
	// TODO check if StaleObjectException may be thrown and do something about it
	private void saveOrUpdate(MessageWrapper mw) {
		getHibernateTemplate().saveOrUpdate(mw);
	}
	
	public int getUnpostedMessageCount(long id) {
		SQLQuery query = getSession().createSQLQuery(QUERY_MESSAGE_COUNT);
		query.addScalar(STRINGS[3], Hibernate.INTEGER);
		// A native SQL query with a positional parameter, so the first placeholder is index 0.
		query.setLong(0, id);
		Integer count = (Integer) query.uniqueResult();
		// A null result is reported as 0.
		return (count != null) ? count : 0;
	}

	public void adoptOrphanedMessages(long nodeId) {
		Query query = getSession().createQuery(COUNT_ORPHANS);
		long count = (Long) query.uniqueResult();
		// The update runs only when the count query finds at least one matching row.
		if (count > 0) {
			query = getSession().createQuery(ADOPT_ORPHANS);
			query.setParameter(STRINGS[0], nodeId, Hibernate.LONG);
			query.executeUpdate();
		}
	}
	
	public void unpostMessages(long id) {
		Query query = getSession().createQuery(UNPOST_MESSAGES);
		query.setParameter(STRINGS[8], id);
		query.executeUpdate();
	}

	public void deleteAllMessages() {
		Query query = getSession().createQuery(DELETE_ALL_MESSAGES);
		query.executeUpdate();
	}

	public MessageBusMessage getMessage(long id) {
		// Session.get returns null when no row has this id, so the method returns null in that
		// case.
		MessageWrapper mw = (MessageWrapper) getSession().get(MessageWrapper.class, id);
		if (mw != null) {
			MessageBusMessage message = mw.getMessage();
			message.setId(mw.getId());
			return message;
		}
		return null;
	}
	
	public Date getLatestExpectActiveTime() {
		Query query = getSession().createQuery(GET_LATEST_EXPECT_ACTIVE_TIME);
		// The query is bound to the fully qualified name of InboundEventMessageImpl. It returns
		// null when uniqueResult finds no row.
		query.setParameter(STRINGS[1], InboundEventMessageImpl.class.getName());
		return (Date) query.uniqueResult();
	}
	
	// constants
	private static final String[] STRINGS;
	private static final String COUNT_ORPHANS;
	private static final String ADOPT_ORPHANS;
	private static final String GET_LATEST_EXPECT_ACTIVE_TIME;
	private static final String REPOSSESS_MESSAGES;
	private static final String UNPOST_MESSAGES;
	private static final String QUERY_MESSAGE_COUNT;
	private static final String GET_UNPOSTED_BY_BUS_ID;
	private static final String DELETE_MESSAGE;
	private static final String DELETE_ALL_MESSAGES;

	static {
		DELETE_ALL_MESSAGES = decode(prepare(""));
		QUERY_MESSAGE_COUNT = decode(prepare(""));
		REPOSSESS_MESSAGES = decode(prepare(""));
		GET_UNPOSTED_BY_BUS_ID = decode(prepare(""));
		DELETE_MESSAGE = decode(prepare(""));
		UNPOST_MESSAGES = decode(prepare(""));

		String[] strings = new String[9];
		strings[0] = decode(prepare(""));
		strings[1] = decode(prepare(""));
		strings[2] = decode(prepare(""));
		strings[3] = decode(prepare(""));
		strings[4] = decode(prepare(""));
		strings[5] = decode(prepare(""));
		strings[6] = decode(prepare(""));
		strings[7] = decode(prepare(""));
		strings[8] = decode(prepare(""));
		STRINGS = strings;

		// These three statements join decoded pieces around a class name or the text of
		// ActivityStatus.STOPPED, so renaming either one changes the query text.
		GET_LATEST_EXPECT_ACTIVE_TIME = decode(prepare("")) + MessageWrapper.class.getName() + decode(prepare(""));
		COUNT_ORPHANS = decode(prepare("")) + ActivityStatus.STOPPED.toString() + decode(prepare(""));
		ADOPT_ORPHANS = decode(prepare("")) + ActivityStatus.STOPPED.toString() + decode(prepare(""));
	}

	// first step of unmasking a stored literal: single characters get an extra xor
	private static char[] prepare(String masked) {
		char[] chars = masked.toCharArray();
		// Only a one-character array gets the extra XOR with 0x3b (59). Longer arrays pass through
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x3b;
		}
		return chars;
	}

	// second step of unmasking: xor with a repeating five-value key
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five positions: 35, 35, 31, 73, 59. For example, index 7 gives
			// 7 % 5 = 2, so key 31.
			switch (index % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 59;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the pooled canonical instance of the result.
		return new String(chars).intern();
	}
}
