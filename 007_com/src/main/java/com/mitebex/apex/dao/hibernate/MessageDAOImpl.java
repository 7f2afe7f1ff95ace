package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of <code>MessageDAO</code>
 * 
 * 
 */
public class MessageDAOImpl extends HibernateDaoSupport implements
		MessageDAO {
    private static final String REPOSSESS_MESSAGES;
    private static final String ADOPT_ORPHANS;
    private static final String UNPOST_MESSAGES;
    private static final String GET_UNPOSTED_BY_BUS_ID;
    private static final String QUERY_MESSAGE_COUNT;
    private static final String DELETE_MESSAGE;
    private static final String DELETE_ALL_MESSAGES;
	
	private static final String[] NAMES = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    
	static {
	    GET_UNPOSTED_BY_BUS_ID = decode("");
	    QUERY_MESSAGE_COUNT = decode("");
	    DELETE_ALL_MESSAGES = decode("");
	    DELETE_MESSAGE = decode("");
	    REPOSSESS_MESSAGES = decode("");
	    ADOPT_ORPHANS = NAMES[8] + ActivityStatus.STOPPED.toString() + decode("");
	    UNPOST_MESSAGES = decode("");
	}

	/**
	 * Unmasks a stored string: a single-character string first has its character
	 * XOR-ed with 0x2d, then every character is XOR-ed with a rotating five-value key.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2d;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 45;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public void savePostedMessage(MessageBusMessage message) {
		MessageWrapper messageWrapper = new MessageWrapper(message, true);
		saveOrUpdate(messageWrapper);
		
		// update the message with the id.
		message.setId(messageWrapper.getId());
	}

	public void saveUnpostedMessage(MessageBusMessage message) {
		MessageWrapper messageWrapper = new MessageWrapper(message, false);
		saveOrUpdate(messageWrapper);
		
		// update the message with the id.
		message.setId(messageWrapper.getId());
	}

	public void injectMessage(MessageBusMessage message) {
		// create a new wrapper
		MessageWrapper messageWrapper = new MessageWrapper(message, false);
		// save the wrapper
		saveOrUpdate(messageWrapper);
	}

	public void delete(long messageId) {
		Query query = getSession().createQuery(DELETE_MESSAGE);
		query.setParameter(NAMES[2], messageId, Hibernate.LONG);
		query.executeUpdate();
	}

	public void delete(Set<Long> ids) {
		Query query = getSession().createQuery(DELETE_MESSAGE);
		query.setParameterList(NAMES[1], ids, Hibernate.LONG);
		query.executeUpdate();
	}

	public void reposessMessages(long currentlyAssignedTo, Long newBusId) {
		Query query = getSession().createQuery(REPOSSESS_MESSAGES);
		query.setParameter(NAMES[4], newBusId, Hibernate.LONG);
		query.setParameter(NAMES[3], currentlyAssignedTo);
		query.executeUpdate();
	}

    /**
      * Return up to maxResults messages that have not been posted.
      * @param messageBusId - the message bus id
      * @param maxResults - maximum number of results
      * @return List of {@link MessageBusMessage}
      */
    @SuppressWarnings("unchecked")
	public List<MessageBusMessage> getUnpostedMessagesByBusId(
            long messageBusId, int maxResults) {
		Query query = getSession().createQuery(GET_UNPOSTED_BY_BUS_ID);
		query.setParameter(NAMES[5], messageBusId);
		query.setParameter(NAMES[6], new Date(), Hibernate.custom(TimestampUTCUserType.class));
		query.setMaxResults(maxResults);
		
		// create a list to return
		List<MessageBusMessage> messages = new ArrayList<MessageBusMessage>();

		// Iterate over all the results returned.
		Iterator<MessageWrapper> messageIt = (Iterator<MessageWrapper>) query.list().iterator();
		while (messageIt.hasNext()) {
			// get the next message
			MessageWrapper messageWrapper = messageIt.next();
			// create a message object
			MessageBusMessage message = messageWrapper.getMessage();
			// set it's message id.
			message.setId(messageWrapper.getId());
			// add the message to the list of messages
			messages.add(message);
		}
		
		return messages;
    }

    private void saveOrUpdate(MessageWrapper messageWrapper) {
		super.getHibernateTemplate().saveOrUpdate(messageWrapper);
    }

    public int getUnpostedMessageCount(long messageBusId) {
		SQLQuery query = getSession().createSQLQuery(QUERY_MESSAGE_COUNT);
		query.addScalar(NAMES[0], Hibernate.INTEGER);
		query.setLong(0, messageBusId);
		
		Integer msgCount = (Integer) query.uniqueResult();
		
    	return (msgCount != null) ? msgCount : 0;
    }

	public void adoptOrphanedMessages(long currentMessageBusId) {
		Query query = getSession().createQuery(ADOPT_ORPHANS);
		query.setParameter(NAMES[4], currentMessageBusId, Hibernate.LONG);
		query.executeUpdate();		
	}
	
	public void unpostMessages(long messageBusId) {
		Query query = getSession().createQuery(UNPOST_MESSAGES);
		query.setParameter(NAMES[7], messageBusId);
		query.executeUpdate();		
	}

	public void deleteAllMessages() {
		Query query = getSession().createQuery(DELETE_ALL_MESSAGES);
		query.executeUpdate();
	}

}
