/*
 * Hibernate data access for enhanced messages and their recipients, responses, monitors and
 * predicates. All query text is held in static final strings that the static initializer builds
 * once. Each lookup either passes that text to the Spring Hibernate template or builds a session
 * query, binding positional parameters in the same order the clauses were appended. When a save or
 * update fails with a data access error, it is reported to the exception logging aspect and
 * retried as a merge. Flush and clear steps in the persist methods act on the whole session that
 * every method here shares.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;

import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;

/**
 * Uses the inherited session, template and partition helpers; the pruned query variants depend on
 * those helpers.
 */
public class EnhancedMessageDAOImpl extends DBMetaDataDAOImpl implements EnhancedMessageDAO {

	/**
	 * Each instance has its own proxy; it only formats the messages of the exceptions thrown on
	 * bad input.
	 */
	private LogProxy logProxy = new LogProxy(getClass());

	static private final String QUERY_FROM;

	static private final String QUERY_WHERE_ORG;

	static private final String QUERY_ORDER;

	static private final String QUERY_ENH_MSGS_BY_ENH_MSG_ORG;

	static private final String QUERY_ALL_ENH_MSG;

	static private final String QUERY_ENH_MSG_BY_ORG;

	static private final String QUERY_ENH_MSG_BY_MSG_DMN;

	static private final String QUERY_ENH_MSG_BY_SCEN;

	static private final String QUERY_ENH_MSG_BY_PERSON;

	static private final String QUERY_ACTIVE_ENH_MSG_BY_PERSON;

	static private final String QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE;

	static private final String AND_BY_START_DATE;

	static private final String AND_BY_START_DATE_USE_PRUNE;

	static private final String AND_BY_END_DATE;

	static private final String AND_BY_END_DATE_USE_PRUNE;

	static private final String AND_BY_EVENT_ID;

	static private final String AND_BY_INCEDENT_ID;

	static private final String ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT;

	/**
	 * These join point parts are handed to the exception logging aspect together with the caught
	 * error, one for each of the four attach methods.
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;

	/**
	 * Index 0 names the parameter of the orphan update, 1 and 3 feed the join point factory (3
	 * must be a loadable class name), and 2 starts the active-by-launcher query.
	 */
	private static final String[] STRINGS;

	// decodes the query strings and builds the join points used by the exception logging aspect
	static {
		try {
			QUERY_ENH_MSG_BY_PERSON = decode(prepare(""));
			QUERY_ORDER = decode(prepare(""));
			QUERY_ALL_ENH_MSG = decode(prepare(""));
			QUERY_WHERE_ORG = decode(prepare(""));
			QUERY_FROM = decode(prepare(""));
			AND_BY_START_DATE_USE_PRUNE = decode(prepare(""));
			AND_BY_EVENT_ID = decode(prepare(""));
			QUERY_ENH_MSGS_BY_ENH_MSG_ORG = decode(prepare(""));
			AND_BY_END_DATE_USE_PRUNE = decode(prepare(""));
			QUERY_ENH_MSG_BY_MSG_DMN = decode(prepare(""));
			AND_BY_END_DATE = decode(prepare(""));
			AND_BY_INCEDENT_ID = decode(prepare(""));
			AND_BY_START_DATE = decode(prepare(""));
			QUERY_ENH_MSG_BY_ORG = decode(prepare(""));
			QUERY_ENH_MSG_BY_SCEN = decode(prepare(""));
			ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT = decode(prepare(""));

			String[] strings = new String[4];
			strings[0] = decode(prepare(""));
			strings[1] = decode(prepare(""));
			strings[2] = decode(prepare(""));
			strings[3] = decode(prepare(""));
			STRINGS = strings;

			// Class.forName can fail here; the catch rethrows the error unchanged, so loading this
			// class fails and no DAO can be created.
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[3]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")),
					STRINGS[3], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 103);
			ajc$tjp_1 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")),
					STRINGS[3], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 391);
			ajc$tjp_2 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")),
					STRINGS[3], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 414);
			ajc$tjp_3 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")),
					STRINGS[3], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 437);

			// The status values are joined into the query text through their string form, not
			// bound as parameters, so the query depends on EventStatus.toString.
			QUERY_ACTIVE_ENH_MSG_BY_PERSON = STRINGS[2] + EventStatus.ACTIVE + "" + decode(prepare(""))
				+ EventStatus.SUSPENDED + "" + decode(prepare(""));

			// Must come after the previous statement, because a static final field cannot be read
			// before it is assigned.
			QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE = QUERY_ACTIVE_ENH_MSG_BY_PERSON
				.replace(decode(prepare("")), decode(prepare("")));
		} catch (Throwable t) {
			// Putting throw in front of the call tells the compiler this branch ends, so the final
			// fields need no value on this path.
			throw rethrow(t);
		}
	}

	/**
	 * Callers must use the returned object: after a merge it is the managed copy, and the argument
	 * stays detached. If the merge also fails, its exception propagates.
	 */
	public EnhancedMessage attachEnhancedMessage(EnhancedMessage enhancedMessage) {
		if (enhancedMessage == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
				LogMessages.INVALID_EMSG));
		}
	
		try {
			getHibernateTemplate().saveOrUpdate(enhancedMessage);
		} catch (DataAccessException dae) {
			ExceptionLogging.aspectOf()
				.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(dae, ajc$tjp_0);
			// just merge when there's a problem
			enhancedMessage = getHibernateTemplate().merge(enhancedMessage);
		}
		return enhancedMessage;
	}
	
	/**
	 * No null check, unlike the attach methods.
	 */
	public void deleteEnhancedMessage(EnhancedMessage enhancedMessage) {
		getHibernateTemplate().delete(enhancedMessage);
	}
	
	public List<EnhancedMessage> getAllEnhancedMessages() {
		return (List) getHibernateTemplate().find(QUERY_ALL_ENH_MSG);
	}
	
	public List<EnhancedMessage> getEnhancedMessagesByOrganization(Organization org) {
		return (List) getHibernateTemplate().find(QUERY_ENH_MSG_BY_ORG, org);
	}
	
	public List<EnhancedMessage> getEnhancedMessagesByMessageDomain(MessageDomain messageDomain) {
		return (List) getHibernateTemplate().find(QUERY_ENH_MSG_BY_MSG_DMN, messageDomain);
	}
	
	public List<EnhancedMessage> findEnhancedMessagesByScenario(Scenario scenario) {
		return (List) getHibernateTemplate().find(QUERY_ENH_MSG_BY_SCEN, scenario);
	}
	
	/**
	 * With pruning, the query takes two positional values, person first and then the mapped table
	 * name. Without pruning it takes only the person.
	 */
	public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person person) {
		String query = QUERY_ACTIVE_ENH_MSG_BY_PERSON;
		Object[] params = null;
		if(isPartitionPruneAvailable()){
			query = QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE;
			params = new Object[] { person, getTableName(EnhancedMessageImpl.class) };
		} else {
			params = new Object[] { person };
		}
		return (List) getHibernateTemplate().find(query, params);
	}
	
	/**
	 * Hibernate get returns null when no row has this id.
	 */
	public EnhancedMessage getEnhancedMessageById(long enhancedMessageId) {
		return (EnhancedMessage) getHibernateTemplate().get(EnhancedMessageImpl.class, 
			Long.valueOf(enhancedMessageId));
	}

	/**
	 * Null organization or name throws. No match returns null, one match returns it, and two or
	 * more throw instead of picking one.
	 */
	public EnhancedMessage getEnhancedMessageByName(Organization organization, String name) {
		EnhancedMessage em = null;

		if (organization != null && name != null) {
			// Queries through the session directly, so parameters are bound by position:
			// organization at 0, name at 1.
			Query query = getSession().createQuery(QUERY_ENH_MSGS_BY_ENH_MSG_ORG);
			query.setEntity(0, organization);
			query.setParameter(1, name);
			List list = query.list();

			if (list.size() == 0) {
				em = null;
			} else if (list.size() == 1) {
				em = (EnhancedMessage) list.get(0);
			} else {
				throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
			}
		} else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_DOM));
		}

		return em;
	}

	/**
	 * The person is required; either date may be null, which leaves that bound out of the query.
	 */
	public List<EnhancedMessage> getEnhancedMessagesByPersonDate(Person p, Date fromDate, 
		Date toDate) {
		if (p == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
				LogMessages.INVALID_EMSG_PER));
		}
		String sql = QUERY_ENH_MSG_BY_PERSON;

		if (fromDate != null) {
			sql += AND_BY_START_DATE;
		}

		if (toDate != null) {
			sql += AND_BY_END_DATE;
		}

		Query query = getSession().createQuery(sql);
		// The index must follow the order the clauses were appended. For example, with fromDate
		// null and toDate set, the person goes to 0 and toDate to 1.
		int dateIndex = 0;
		query.setEntity(dateIndex++, p);

		if (fromDate != null) {
			query.setParameter(dateIndex++, fromDate, 
				Hibernate.custom(TimestampUTCUserType.class));
		}

		if (toDate != null) {
			query.setParameter(dateIndex++, toDate, 
				Hibernate.custom(TimestampUTCUserType.class));
		}

		return query.list();
	}
	
	/**
	 * Placeholders are bound in this order: person, start date, start partition bound, end date,
	 * end partition bound, event id, incident id. Any null argument drops its clause and its
	 * placeholder.
	 */
	public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(Person p, Date fromDate, 
		Date toDate, Long eventId, String incidentId) {
		if (p == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
				LogMessages.INVALID_EMSG_PER));
		}
		String sql = QUERY_ENH_MSG_BY_PERSON;

		if (fromDate != null) {
			sql += AND_BY_START_DATE;
			// isPartitionPruneAvailable is asked again during binding, so it must give the same
			// answer both times or the placeholder count will not match.
			if (isPartitionPruneAvailable()){
				sql += AND_BY_START_DATE_USE_PRUNE;
			}
		}

		if (toDate != null) {
			sql += AND_BY_END_DATE;
			if (isPartitionPruneAvailable()){
				sql += AND_BY_END_DATE_USE_PRUNE;
			}
		}

		if (eventId != null) {
			sql += AND_BY_EVENT_ID;
		}
		if (incidentId != null) {
			sql += AND_BY_INCEDENT_ID;
		}

		Query query = getSession().createQuery(sql);
		// Example: both dates set, pruning available, eventId set and incidentId null gives person
		// 0, fromDate 1, start bound 2, toDate 3, end bound 4, eventId 5.
		int dateIndex = 0;
		query.setEntity(dateIndex++, p);

		if (fromDate != null) {
			query.setParameter(dateIndex++, fromDate, 
				Hibernate.custom(TimestampUTCUserType.class));
			if (isPartitionPruneAvailable()) {
				// partition bound for the start date, used for pruning
				long greatestPrunedHighvalueTO = getMaxHighValueOlderThan(
						getTableName(EnhancedMessageImpl.class), fromDate);
				query.setParameter(dateIndex++, Long.valueOf(greatestPrunedHighvalueTO));
			}
		}

		if (toDate != null) {
			query.setParameter(dateIndex++, toDate, 
				Hibernate.custom(TimestampUTCUserType.class));
			if (isPartitionPruneAvailable()) {
				// partition bound for the end date, used for pruning
				long lowestPrunedHighvalueTO = getMinHighValueNewerThan(
						getTableName(EnhancedMessageImpl.class), toDate);
				query.setParameter(dateIndex++, Long.valueOf(lowestPrunedHighvalueTO));
			}
		}

		if (eventId != null) {
			query.setLong(dateIndex++, eventId.longValue());
		}
		if (incidentId != null) {
			query.setString(dateIndex++, incidentId);
		}
		
		return query.list();
	}
	
	/**
	 * Returns null when no predicate has this id.
	 */
	public EnhancedMessagePredicate getEnhancedMessagePredicateById(long enhancedMessagePredicateId) {
		return (EnhancedMessagePredicate)getHibernateTemplate().get(EnhancedMessagePredicateImpl.class, 
			Long.valueOf(enhancedMessagePredicateId));
	}
	
	/**
	 * Only checks the argument for null, then flushes every pending change in the session, not
	 * just this message.
	 */
	public void persistEnhancedMessage(EnhancedMessage enhancedMessage) {
		if (enhancedMessage == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
				LogMessages.INVALID_PERSIS_EMSG));
		}

		getHibernateTemplate().flush();
	}
	
	/**
	 * Same save-or-update, then merge, pattern as the message attach. Callers must keep the
	 * returned instance.
	 */
	public EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient recipient) {
		if (recipient == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		try {
			getHibernateTemplate().saveOrUpdate(recipient);
		} catch (DataAccessException dae) {
			ExceptionLogging.aspectOf()
				.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(dae, ajc$tjp_1);
			// save or update failed, so merge instead
			recipient = getHibernateTemplate().merge(recipient);
		}

		return recipient;
	}

	public EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse response) {
		if (response == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		try {
			getHibernateTemplate().saveOrUpdate(response);
		} catch (DataAccessException dae) {
			ExceptionLogging.aspectOf()
				.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(dae, ajc$tjp_2);
			// save or update failed, so merge instead
			response = getHibernateTemplate().merge(response);
		}

		return response;
	}


	public EnhancedMessageMonitor attachEnhancedMessageMonitor(EnhancedMessageMonitor monitor) {
		if (monitor == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		try {
			getHibernateTemplate().saveOrUpdate(monitor);
		} catch (DataAccessException dae) {
			ExceptionLogging.aspectOf()
				.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(dae, ajc$tjp_3);
			// save or update failed, so merge instead
			monitor = getHibernateTemplate().merge(monitor);
		}

		return monitor;
	}

	/**
	 * Flush has to come before clear: clearing first would discard the pending changes. Afterwards
	 * every entity loaded in this session is detached.
	 */
	public void persistEnhancedMessageRecipient(EnhancedMessageRecipient recipient) {
		if (recipient == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Same as the recipient case: writes all pending changes, then detaches every entity in the
	 * session.
	 */
	public void persistEnhancedMessageResponse(EnhancedMessageResponse response) {
		if (response == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Same flush-then-clear sequence; the monitor is only checked for null.
	 */
	public void persistEnhancedMessageMonitor(EnhancedMessageMonitor monitor) {
		if (monitor == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_EMSG_ATT));
		}

		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
	/**
	 * Runs as a bulk HQL update. It writes straight to the database, and entities already loaded
	 * in the session keep their old state. Returns nothing, so the number of affected rows is not
	 * reported.
	 */
	public void orphanRecipientEnhancedMessages (Recipient recipient) {
		Query query = getSession().createQuery (ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT);
		query.setParameter(STRINGS[0], recipient);
		query.executeUpdate();
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	// first step of the string decoding: masks single-character strings
	private static char[] prepare(String s) {
		// toCharArray returns a new array, so decode can change characters in place without
		// touching the source string.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x15;
		return chars;
	}

	// second step of the string decoding: xors each character with a rotating key
	private static String decode(char[] chars) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
