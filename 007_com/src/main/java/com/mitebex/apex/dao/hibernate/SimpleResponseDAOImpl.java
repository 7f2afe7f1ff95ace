/*
 * Stores and looks up, through Hibernate sessions from HibernateDaoSupport, the numeric choices a
 * phone number can reply with for a notification and alarm event, each paired with a full response
 * text. getNextResponseChoicesForNumber runs a named native update to allocate choices, reads them
 * back by notification id and writes the matching response text onto each row, while
 * updateResponseChoices saves such rows directly. Lookups go the other way, from a reply number to
 * a notification id or response text, and clearExpiredResponseChoices deletes rows by time. Query
 * strings and parameter names are built once at class load by decode.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SimpleResponseDAO;
import com.mitebex.apex.model.SimpleResponseChoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The implementation for all of the necessary functionality for simple response
 * processing.
 *
 *
 */
public class SimpleResponseDAOImpl extends HibernateDaoSupport implements SimpleResponseDAO {

    /**
     * Returned by getNotificationIdForResponse when no row matches the phone number and choice.
     */
    private final static long INVALID_NOTIFICATION_ID = -1l;

    private static final String CLEAR_EXPIRED_RESPONSE_CHOICES = decode("");

    private static final String CLEAR_EXPIRED_RESPONSE_CHOICES_LOCK = decode("");

    private static final String GET_NTFN_ID_FOR_RESPONSE = decode("");

    private static final String UPDATE_RESP_CHOICE_STR = decode("");

    private static final String GET_RESP_FOR_SIMP_RESP = decode("");

    private static final String GET_RESPONSE_CHOICES_FOR_NTFN = decode("");

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR masking applied to the string constants
    private static String decode(String masked) {
        // Each character is combined with a key picked by its position modulo 5, so the five keys
        // repeat every five characters; position 7 gives 7 % 5 = 2 and uses 52. Interning lets
        // equal results share one instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void clearExpiredResponseChoices(Date currentTime) {
        // Both statements run in the current session: first an HQL delete bound to currentTime,
        // then a native SQL statement that takes no parameters.
        Query delete = getSession().createQuery(CLEAR_EXPIRED_RESPONSE_CHOICES);
        delete.setParameter(STRINGS[0], currentTime);
        delete.executeUpdate();

        delete = getSession().createSQLQuery(CLEAR_EXPIRED_RESPONSE_CHOICES_LOCK);
        delete.executeUpdate();
    }

    @Override
    public List<String> getNextResponseChoicesForNumber(String phoneNumber, long notificationId, long alarmEventId, List<String> responseChoices) {
        
    	// The count goes to the native update so it can allocate one numeric choice per response
    	// text.
    	int numberOfChoices = responseChoices.size();
        
        SQLQuery sqlQuery = (SQLQuery) getSession().getNamedQuery(STRINGS[4]);
        // Positional parameters 0 to 3 must follow the placeholder order of the named query.
        sqlQuery.setParameter(0, phoneNumber);
        sqlQuery.setParameter(1, notificationId);
        sqlQuery.setParameter(2, alarmEventId);
        sqlQuery.setParameter(3, numberOfChoices);

        sqlQuery.executeUpdate();


        // The i-th choice read back gets responseChoices.get(i), so responseChoices needs at least
        // as many entries as the result; for choices "1","2" and texts A,B, row 1 gets A and row 2
        // gets B.
        List<String> returnResponseChoices = getResponseChoicesForNotification(notificationId);
        for (String choice : returnResponseChoices) {
        	int stringIndex = Integer.valueOf(choice);
            int index = returnResponseChoices.indexOf(choice);
            Query update = getSession().createQuery(UPDATE_RESP_CHOICE_STR);
            update.setParameter(STRINGS[2], phoneNumber);
            update.setParameter(STRINGS[5], responseChoices.get(index));
            update.setParameter(STRINGS[3], stringIndex);
            update.executeUpdate();
        }
        return returnResponseChoices;
    }

    @Override
    public void updateResponseChoices(List<String> simpleResponseChoices, String phoneNumber, long notificationId, long alarmEventId, List<String> responseChoices) {
        // Each choice gets the text at its own position found by indexOf, so the two lists are
        // read in step; a non-numeric choice makes Integer.valueOf throw NumberFormatException.
        for (String simpleResponseChoice : simpleResponseChoices) {
            SimpleResponseChoice choice = new SimpleResponseChoice();
            choice.setNotificationId(notificationId);
            choice.setEventId(alarmEventId);
            choice.setSimpleResponseChoice(Integer.valueOf(simpleResponseChoice));
            int index = simpleResponseChoices.indexOf(simpleResponseChoice);
            choice.setResponseChoice(responseChoices.get(index));
            choice.setPhoneNumber(phoneNumber);
            getSession().saveOrUpdate(choice);
        }
    }

    @Override
    public List<String> getResponseChoicesForNotification(long notificationId) {
        Query get = getSession().createQuery(GET_RESPONSE_CHOICES_FOR_NTFN);
        get.setParameter(STRINGS[1], notificationId);
        // The query yields Integer choice numbers; they are turned into strings in the same order.
        List<Integer> responseChoices = get.list();
        List<String> returnChoices = new ArrayList<String>(responseChoices.size());
        
        for (Integer choices : responseChoices) {
        	returnChoices.add(String.valueOf(choices));
        }
      
        return returnChoices;
    }

    @Override
    public String getResponseForSimpleResponseChoice(Integer simpleResponseChoice, long alarmSetId) {
        Query get = getSession().createQuery(GET_RESP_FOR_SIMP_RESP);
        get.setParameter(STRINGS[3], simpleResponseChoice);
        get.setParameter(STRINGS[1], alarmSetId);
        // Only the first match is used; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        return (String) get.list().get(0);
    }

    @Override
    public long getNotificationIdForResponse(String phoneNumber, Integer simpleResponseChoice) {
        Query getAlSetId = getSession().createQuery(GET_NTFN_ID_FOR_RESPONSE);
        getAlSetId.setParameter(STRINGS[2], phoneNumber);
        getAlSetId.setParameter(STRINGS[3], simpleResponseChoice);
        // When several rows match, the first id returned is used.
        List<Long> alarmSetIds = getAlSetId.list();
        if (alarmSetIds.isEmpty()) {
            return INVALID_NOTIFICATION_ID;
        }
        
        return alarmSetIds.get(0);
    }
}
