/*
 * Stores and reads per-phone-number response choices for notifications through the Hibernate
 * session that HibernateDaoSupport provides. Query texts and parameter names are held in static
 * fields, unmasked once by decode when the class loads. The methods bind values by name from
 * STRINGS, or by position for the named query at index 4, and run the queries.
 * getNextResponseChoicesForNumber runs a named update, then reads the notification's numeric
 * choices through getResponseChoicesForNotification and pairs each choice with the bread crumb at
 * the same position.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SimpleResponseDAO;
import com.mitebex.apex.model.SimpleResponseChoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SimpleResponseDAOImpl extends HibernateDaoSupport implements SimpleResponseDAO {
	/**
	 * Returned by getNotificationIdForResponse when no row matches, so callers can tell a missing
	 * match from a real id.
	 */
	private static final long INVALID_NOTIFICATION_ID = -1;
	private static final String CLEAR_EXPIRED_RESPONSE_CHOICES;
	private static final String GET_RESPONSE_CHOICES_FOR_NTFN;
	private static final String GET_NTFN_ID_FOR_RESPONSE;
	private static final String GET_RESP_FOR_SIMP_RESP;
	private static final String UPDATE_RESP_CHOICE_STR;
	private static final String[] STRINGS;

	// query texts and parameter names are stored masked and unmasked at class load
	static {
		UPDATE_RESP_CHOICE_STR = decode("");
		GET_NTFN_ID_FOR_RESPONSE = decode("");
		GET_RESPONSE_CHOICES_FOR_NTFN = decode("");
		CLEAR_EXPIRED_RESPONSE_CHOICES = decode("");
		GET_RESP_FOR_SIMP_RESP = decode("");
		// Indices 0 to 3 and 5 serve as named query parameters, while indices 4 and 6 name the
		// named queries.
		STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	public void clearExpiredResponseChoices(Date date) {
		Query query = getSession().createQuery(CLEAR_EXPIRED_RESPONSE_CHOICES);
		query.setParameter(STRINGS[5], date);
		query.executeUpdate();

		// Runs after the dated update, with no parameters bound.
		Query deleteQuery = getSession().getNamedQuery(STRINGS[6]);
		deleteQuery.executeUpdate();
	}

	public List<String> getNextResponseChoicesForNumber(String phoneNumber, long notificationId, long eventId, List<String> breadCrumbs) {
		int responseCount = breadCrumbs.size();

		Query namedQuery = getSession().getNamedQuery(STRINGS[4]);
		namedQuery.setParameter(0, phoneNumber);
		namedQuery.setParameter(1, notificationId);
		namedQuery.setParameter(2, eventId);
		// The crumb count is bound as the fourth positional parameter.
		namedQuery.setParameter(3, responseCount);

		namedQuery.executeUpdate();
		List<String> simpleResponseChoices = getResponseChoicesForNotification(notificationId);
		for (String simpleResponseChoice : simpleResponseChoices) {
			Query query = getSession().createQuery(UPDATE_RESP_CHOICE_STR);
			query.setParameter(STRINGS[2], phoneNumber);
			// indexOf returns the first match, so duplicate choices reuse the first crumb.
			// breadCrumbs needs at least as many entries as there are choices, or get throws
			// IndexOutOfBoundsException. For example, choices ["3","7"] with crumbs ["A","B"] pair
			// 3 with A and 7 with B.
			int i = simpleResponseChoices.indexOf(simpleResponseChoice);
			String j = breadCrumbs.get(i);
			query.setParameter(STRINGS[3], j);
			// The choices came from String.valueOf on Integers, so this parses them back to
			// numbers.
			query.setParameter(STRINGS[1], Integer.valueOf(simpleResponseChoice));

			query.executeUpdate();
		}

		return simpleResponseChoices;
	}

	public void updateResponseChoices(List<String> simpleResponseChoices, String phoneNumber, long notificationId,
	                                  long eventId, List<String> responseChoices) {
		for (String simpleResponseChoice : simpleResponseChoices) {
			SimpleResponseChoice simpleResponseChoiceObj = new SimpleResponseChoice();
			simpleResponseChoiceObj.setEventId(eventId);
			simpleResponseChoiceObj.setNotificationId(notificationId);
			simpleResponseChoiceObj.setSimpleResponseChoice(Integer.valueOf(simpleResponseChoice));
			// Uses the same positional pairing as above, so responseChoices must be at least as
			// long as simpleResponseChoices.
			int currentIndex = simpleResponseChoices.indexOf(simpleResponseChoice);
			String currentResponseChoice = responseChoices.get(currentIndex);
			simpleResponseChoiceObj.setResponseChoice(currentResponseChoice);
			simpleResponseChoiceObj.setPhoneNumber(phoneNumber);

			getSession().saveOrUpdate(simpleResponseChoiceObj);
		}
	}

	public List<String> getResponseChoicesForNotification(long notificationId) {
		Query query = getSession().createQuery(GET_RESPONSE_CHOICES_FOR_NTFN);
		query.setParameter(STRINGS[0], notificationId);

		List<Integer> simpleResponses = query.list();

		List<String> retList = new ArrayList<String>(simpleResponses.size());

		for (Integer simpleResponse : simpleResponses) {
			retList.add(String.valueOf(simpleResponse));
		}

		return retList;
	}

	public String getResponseForSimpleResponseChoice(Integer intValue, long notificationId) {
		Query query = getSession().createQuery(GET_RESP_FOR_SIMP_RESP);
		query.setParameter(STRINGS[1], intValue);
		query.setParameter(STRINGS[0], notificationId);

		List<String> results = query.list();

		// An empty result throws IndexOutOfBoundsException, and when several rows match, only the
		// first is used.
		String retVal = results.get(0);
		return retVal;
	}

	public long getNotificationIdForResponse(String phoneNumber, Integer simpleResponseInt) {
		Query query = getSession().createQuery(GET_NTFN_ID_FOR_RESPONSE);
		query.setParameter(STRINGS[2], phoneNumber);
		query.setParameter(STRINGS[1], simpleResponseInt);

		List<Long> results = query.list();

		if (results.isEmpty()) {
			return INVALID_NOTIFICATION_ID;
		}
		else {
			// only the first match is returned
            return results.get(0);
        }
	}

	/**
	 * XORs each char with a key chosen by its position mod 5: 1, 28, 62, 95 and 124 for positions
	 * 0 to 4, then the cycle repeats, so position 6 uses 28. XOR undoes itself, so the same
	 * routine also masks.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled canonical instance of the unmasked text.
		return new String(chars).intern();
	}
}
