/*
 * Keeps SimpleResponseChoice rows, each mapping a numeric reply choice to an expected response
 * string for one phone number, notification and event. getNextResponseChoicesForNumber asks a
 * DBMS-specific named query for the choice numbers to use, and updateResponseChoices stores them
 * with their responses. getNotificationIdForResponse and getResponseForSimpleResponseChoice later
 * turn an incoming number back into a notification and its response. clearExpiredResponseChoices
 * deletes old rows whose event is no longer ACTIVE or CREATE, then runs a named lock-clearing
 * query. Every method works through the current Hibernate session obtained from
 * HibernateDaoSupport.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SimpleResponseDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.SimpleResponseChoice;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SimpleResponseDAOImpl extends HibernateDaoSupport implements
        SimpleResponseDAO {
    
    /**
     * Sentinel that getNotificationIdForResponse returns when no stored row matches the phone
     * number and choice.
     */
    private static final long INVALID_NOTIFICATION_ID = -1;
    
    /**
     * Bulk HQL delete: a row goes only if it was created before expiryDate and its event is not
     * ACTIVE or CREATE, so old choices of a running event survive.
     */
    private static final String CLEAR_EXPIRED_RESPONSE_CHOICES = 
                "delete from SimpleResponseChoice as sr "
    		+ "where sr.whenCreated < :expiryDate " 
    		+ "  and not exists ("
    		+ "    select 1 from EventImpl as ev "
    		+ "where sr.eventId = ev.id "
    		+ "and ev.status in ('ACTIVE', 'CREATE') "
    		+ " ) ";
 
    private static final String GET_RESPONSE_CHOICES_FOR_NTFN =
	   "select sr.simpleResponseChoice " 
	 + "from SimpleResponseChoice as sr " 
	 + "where sr.notificationId =:notificationId " 
	 + "order by sr.simpleResponseChoice asc";
    
    /**
     * Same as the query above, but keeps only rows whose stored response is the literal 'TEMP'.
     */
    private static final String GET_NEW_RESPONSE_CHOICES_FOR_NTFN =
    	"select sr.simpleResponseChoice " 
    	+ "from SimpleResponseChoice as sr " 
    	+ "where sr.notificationId =:notificationId "
    	+ "and sr.responseChoice = 'TEMP' "
    	+ "order by sr.simpleResponseChoice asc";
        
    /**
     * Several notifications can match the same phone number and choice; the caller uses only the
     * first row returned.
     */
    private static final String GET_NTFN_ID_FOR_RESPONSE =
       "select sr.notificationId " +
       "from SimpleResponseChoice as sr " +
       "where sr.phoneNumber =:phoneNumber " +
       "and sr.simpleResponseChoice =:simpleResponseChoice";
    
    private static final String GET_RESP_FOR_SIMP_RESP =
        "select sr.responseChoice " +
        "from SimpleResponseChoice as sr " +
        "where sr.simpleResponseChoice =:simpleResponseChoice " +
        "and sr.notificationId =:notificationId";
    
    @Override
    public void clearExpiredResponseChoices(Date expiryDate) {
    	Query query = getSession().createQuery(
    			CLEAR_EXPIRED_RESPONSE_CHOICES);
    	query.setParameter("expiryDate", expiryDate);
    	query.executeUpdate();
    	// Runs after the delete in the same session; the named query is defined outside this
    	// class.
    	Query cleanLock = getSession().getNamedQuery(
			"CLEAR_EXPIRED_RESPONSE_CHOICES_LOCK");
    	cleanLock.executeUpdate();
    }
    
    @Override
    public List<String> getNextResponseChoicesForNumber(String phoneNumber, long notificationId,
    		long eventId, List<String> responseChoices) {
    	// An empty input returns an immutable empty list without touching the database.
    	if (responseChoices.isEmpty())
    		return Collections.emptyList();

    	// Builds a CSV of each response string's length and a concatenation of the strings.
    	// E.g. "4,5,1" and "TRUEFALSEY".
        final StringBuilder lenBuf = new StringBuilder();
        final StringBuilder choicesBuf = new StringBuilder();
        for (final String responseChoice : responseChoices) {
            lenBuf.append(responseChoice.length());
            lenBuf.append(',');
            choicesBuf.append(responseChoice);
        }

        // Drops the trailing comma; the list is known to be non-empty here, so at least one comma
        // exists. For ["YES","NO"] the loop builds "3,2," and "YESNO", and this leaves "3,2".
        lenBuf.setLength(lenBuf.length() - 1);

        final String lenCSV = lenBuf.toString();
        final String choicesConcat = choicesBuf.toString();

        // Parameters are positional, so every DBMS variant of the named query must take phone,
        // notification, event, count, length CSV and concatenated choices in exactly this order.
        final Query simpleResponseQuery = getSession().getNamedQuery(getSimpSMSRespQuery());
        simpleResponseQuery.setParameter(0, phoneNumber);
        simpleResponseQuery.setParameter(1, notificationId);
        simpleResponseQuery.setParameter(2, eventId);
        simpleResponseQuery.setParameter(3, responseChoices.size());
        simpleResponseQuery.setParameter(4, lenCSV);
        simpleResponseQuery.setParameter(5, choicesConcat);

        return simpleResponseQuery.list();
    }
    
    /**
     * Detects the database type from the JDBC connection of the current session and returns the
     * matching named query; any other type falls back to the generic name.
     */
    private String getSimpSMSRespQuery() {
        final Connection conn = getHibernateTemplate().getSessionFactory()
                .getCurrentSession().connection();
        
        final TelviRoSupportedDBMS dbType = TelviRoSupportedDBMS.getDBType(conn);
        
        if(dbType == TelviRoSupportedDBMS.SQLSERVER)
            return "SIMP_SMS_RESP_QUERY_SQLSERVER";
        else if(dbType == TelviRoSupportedDBMS.ORACLE)
            return "SIMP_SMS_RESP_QUERY_ORACLE";
        else if(dbType == TelviRoSupportedDBMS.POSTGRES)
            return "SIMP_SMS_RESP_QUERY_POSTGRES";
        else if(dbType == TelviRoSupportedDBMS.DB2)
            return "SIMP_SMS_RESP_QUERY_DB2";
            
        return "SIMP_SMS_RESP_QUERY";
    }
    
    /* Store SimpleResponseChoice objects */
    @Override
    public void updateResponseChoices(List<String> simpleResponseChoices, 
    		String phoneNumber, long notificationId, long eventId, List<String> responseChoices) {
    	
    	// Each entry must parse as an integer or Integer.valueOf throws. indexOf finds the first
    	// match, so duplicate choice strings all take the response at the first one's index, and
    	// responseChoices must be at least as long as the choice list.
    	for(String simpResponseChoice: simpleResponseChoices){
    		SimpleResponseChoice simpleResponseChoice = new SimpleResponseChoice();
    		simpleResponseChoice.setNotificationId(notificationId);
    		simpleResponseChoice.setEventId(eventId);
    		simpleResponseChoice.setSimpleResponseChoice(Integer.valueOf(simpResponseChoice));
    		simpleResponseChoice.setResponseChoice(responseChoices.get(simpleResponseChoices.indexOf(simpResponseChoice)));
    		simpleResponseChoice.setPhoneNumber(phoneNumber);
            getSession().saveOrUpdate(simpleResponseChoice);
    	}   		
    }
    
    
    /* Get previously stored SimpleResponseChoice objects */
    @Override
    public List<String> getResponseChoicesForNotification(
    		long notificationId) {
    	Query query = getSession().createQuery(GET_RESPONSE_CHOICES_FOR_NTFN);
    	query.setParameter("notificationId", notificationId);
    	// The query selects the integer choice column, ascending; the values are converted to
    	// strings while keeping that order.
    	final List<Integer> queryResult = query.list();

    	final List<String> responseChoices = new ArrayList<String>(queryResult.size()); 
    	for (final Integer result: queryResult) {
    		responseChoices.add(String.valueOf(result));
    	}
    	
    	return responseChoices;
    }
     
    
    /* Get new SimpleResponseChoice objects */
    private List<String> getNewResponseChoicesForNotification(
    		long notificationId) {
    	Query query = getSession().createQuery(GET_NEW_RESPONSE_CHOICES_FOR_NTFN);
    	query.setParameter("notificationId", notificationId);
    	final List<Integer> queryResult = query.list();

    	final List<String> responseChoices = new ArrayList<String>(queryResult.size());
    	for (final Integer result: queryResult) {
    		responseChoices.add(String.valueOf(result));
    	}

    	return responseChoices;
    }
    
    /* Get Simple SMS expected response value for a response choice */
    @Override
    public String getResponseForSimpleResponseChoice(Integer simpleResponseChoice,
    		long notificationId) {
    	final Query query = getSession().createQuery(GET_RESP_FOR_SIMP_RESP);
    	query.setParameter("simpleResponseChoice", simpleResponseChoice);
    	query.setParameter("notificationId", notificationId);
    	final List queryResult = query.list();
    	// Takes the first row; get(0) throws IndexOutOfBoundsException when no row matches.
    	String result =  (String) queryResult.get(0);
    	
    	return result;
    }
    
    /* Get the notification for the next SMS response */
    @Override
    public long getNotificationIdForResponse(String phoneNumber, 
    		Integer simpleResponseChoice) {
    	final Query query = getSession().createQuery(GET_NTFN_ID_FOR_RESPONSE);
    	query.setParameter("phoneNumber", phoneNumber);
    	query.setParameter("simpleResponseChoice", simpleResponseChoice);
    	final List queryResult = query.list();
    	if (queryResult.isEmpty())
    		return INVALID_NOTIFICATION_ID;
    	// With several matches, the first row returned is used; the HQL sets no order.
    	final Long result =  (Long) queryResult.get(0);
    	
    	return result;
    }
}
