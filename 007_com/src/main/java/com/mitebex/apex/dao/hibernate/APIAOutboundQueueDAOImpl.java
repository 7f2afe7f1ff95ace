/*
 * Keeps outbound messages in a Hibernate-backed queue and hands their XML payloads to callers.
 * enqueue stores a message unclaimed with its save time. dequeue fetches candidate rows and claims
 * each one under a row lock by setting its processing flag in a separate transaction. It returns
 * the payloads of the claimed rows, deletes them, and then runs updateQueue with a cutoff of now
 * minus TIMEOUT. The query texts and parameter names are static strings built by prepare and
 * decode when the class loads.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.APIAOutboundQueueDAO;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class APIAOutboundQueueDAOImpl extends HibernateDaoSupport implements APIAOutboundQueueDAO {

	/**
	 * Timeout set to 2 minutes.
	 */
	private static final long TIMEOUT = 1000 * 60 * 2;
	
    /**
     * Selection used by dequeue, bound to rapcat, rapid and servernames and capped at resend rows.
     */
    private static final String QUERY_QUEUEED_MESSAGES = decode(prepare(""));
    
    /**
     * Bulk update run by updateQueue with an expiry cutoff.
     */
    private static final String UPDATE_QUEUEED_MESSAGES = decode(prepare(""));
    
    /**
     * Bulk update for updateOldMessage with an age cutoff.
     */
    private static final String UPDATE_OLD_QUEUEED_MESSAGES = decode(prepare(""));
    
    /**
     * Selection of rows that deleteOldMessage removes one by one.
     */
    private static final String QUERY_DELETE_OLD_QUEUEED_MESSAGES = decode(prepare(""));

    /*
     * Strings are stored masked and decoded once when the class is loaded.
     */
    private static final String[] STRINGS = {
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare("")),
    		decode(prepare(""))
    };

	public APIAOutboundQueueDAOImpl() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.dao.APIAOutboundQueueDAO#enqueue(com.mitebex.apex.model.apia.OutboundMessage)
	 */
	@Override
	public void enqueue(OutboundMessage message) {
		if (message != null) {
			// A cleared flag is what lets dequeue claim this row later; the save time is in epoch
			// milliseconds.
			message.setProcessing(false);
			message.setSaveTime((new Date()).getTime());
			getHibernateTemplate().save(message);
		} else {
			throw new TelviRoNullArgumentException(STRINGS[4]);
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.dao.APIAOutboundQueueDAO#dequeue(long, java.lang.String, java.lang.String[], int)
	 */
	@Override
	@SuppressExceptionLogging
	public List<String> dequeue(long rapid, String rapcat, String[] servernames, int resend) {
		// setParameterList needs a real array, so a null is rejected here; rapcat is not checked.
		if (servernames == null) {
			throw new TelviRoNullArgumentException(STRINGS[2]);
		}
		List<String> dequeueList = new ArrayList<String>(resend);
		Query query = getSession().createQuery(QUERY_QUEUEED_MESSAGES);
		query.setString(STRINGS[3], rapcat);
		query.setLong(STRINGS[1], rapid);
		query.setParameterList(STRINGS[2], servernames);
		// At most resend rows are read, so with resend 10 no more than 10 payloads return.
		query.setMaxResults(resend);
		List messages = query.list();
		List<OutboundMessage> deleteList = new ArrayList<OutboundMessage>(resend);
		if (messages != null) {
			for (Iterator it = messages.iterator(); it.hasNext();) {
				OutboundMessage message = (OutboundMessage) it.next();
				// A separate transaction per message means a failure rolls back only that one
				// claim.
				Transaction transaction = getSession().beginTransaction();
				try {
					// The upgrade lock followed by refresh reloads the row's current state, so a
					// claim made by another caller after the query is seen below.
					getSession().lock(message, LockMode.UPGRADE);
					getSession().refresh(message);
					if (message.isProcessing()) {
						transaction.rollback();
						continue;
					} else {
						message.setProcessing(true);
						message.setAccesstime((new Date()).getTime());
						transaction.commit();
						dequeueList.add(message.getAPXML());
						deleteList.add(message);
					}
				} catch (Exception e) {
					// A failed claim is dropped without rethrowing, and that message is simply not
					// returned.
					transaction.rollback();
				}
			}
			// Deletes happen after all claims are committed and are written out by the flush.
			for (Iterator it = deleteList.iterator(); it.hasNext(); ) {
				OutboundMessage deleteMessage = (OutboundMessage)it.next();
				getSession().delete(deleteMessage);
			}
			getSession().flush();
		}
		// This runs even when the query returned nothing.
		updateQueue();
		return dequeueList;
	}

	@Override
	public void updateOldMessage(long age) {
		// For example, age 60000 at now 1000000 gives a cutoff of 940000.
		long oldertime = (new Date()).getTime()-age;
		Query query = getSession().createQuery(UPDATE_OLD_QUEUEED_MESSAGES);
		query.setParameter(STRINGS[0], oldertime);
		query.executeUpdate();
	}

	@Override
	public List<OutboundMessage> deleteOldMessage(long age) {
		long oldertime = (new Date()).getTime()-age;
		Query query = getSession().createQuery(QUERY_DELETE_OLD_QUEUEED_MESSAGES);
		query.setParameter(STRINGS[0], oldertime);
		List<OutboundMessage> outgoingMessages = query.list();
		for (OutboundMessage deleteMessage : outgoingMessages) {
			getHibernateTemplate().delete(deleteMessage);
		}
		return outgoingMessages;
	}
	
	private void updateQueue() {
		// With TIMEOUT at 120000 ms, now 1000000 gives 880000.
		long expired = (new Date()).getTime() - APIAOutboundQueueDAOImpl.TIMEOUT;
		Query query = getSession().createQuery(UPDATE_QUEUEED_MESSAGES);
		query.setParameter(STRINGS[0], expired);
		query.executeUpdate();
	}

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		// A one-character input has its only char XORed with 4 before decode.
		if (chars.length < 2) {
			chars[0] ^= 4;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with i % 5, so i = 7 uses case 2; XOR is its own inverse, so the same
			// pass masks and unmasks.
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
