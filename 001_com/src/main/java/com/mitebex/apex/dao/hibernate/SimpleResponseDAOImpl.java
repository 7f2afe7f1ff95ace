/*
 * Stores and looks up numbered SMS reply choices. Each SimpleResponseChoice row ties a number that
 * a phone number can text back to a full response choice, a notification and an event.
 * updateResponseChoices writes these rows, and getNextResponseChoicesForNumber asks a named native
 * query which numbers to hand out. The lookup methods map a texted number back to a notification
 * id and then to its response, and clearExpiredResponseChoices purges old rows. Every method runs
 * on the session returned by getSession().
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SimpleResponseDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.SimpleResponseChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.query.Query;

/**
 * Simple response handling for SMS messages.
 */
public class SimpleResponseDAOImpl extends GenericDAOImpl implements SimpleResponseDAO {
  
  /**
   * Signals an invalid notification id; such as no notification having been found.
   */
  private static final long INVALID_NOTIFICATION_ID = -1L;
  
  /**
   * Clear simple response choices created before the expiry date, unless their event is
   * still active or being created.
   */
  private static final String CLEAR_EXPIRED_RESPONSE_CHOICES = "delete from "
      + "SimpleResponseChoice as sr "
      + "where sr.whenCreated < :expiryDate "
      + "  and not exists (" 
      + "    select 1 from EventImpl as ev where sr.eventId = ev.id and ev.status in ('ACTIVE', 'CREATE')"
      + "  ) "
      ;

  /**
   * Get all the simple response choices for a notification.
   */
  private static final String GET_RESPONSE_CHOICES_FOR_NTFN = "select"
      + " sr.simpleResponseChoice"
      + " from SimpleResponseChoice as sr"
      + " where sr.notificationId =:notificationId"
      + " order by sr.simpleResponseChoice asc"
      ;

  /**
   * Get the notification id associated with a simple response choice for a phone number.
   */
  private static final String GET_NTFN_ID_FOR_RESPONSE = "select"
      + " sr.notificationId"
      + " from SimpleResponseChoice as sr"
      + " where sr.phoneNumber =:phoneNumber"
      + " and sr.simpleResponseChoice =:simpleResponseChoice"
      ;

  /**
   * Get the associated response for a given simple response and notification id.
   */
  private static final String GET_RESP_FOR_SIMP_RESP = "select"
      + " sr.responseChoice"
      + " from SimpleResponseChoice as sr"
      + " where sr.simpleResponseChoice =:simpleResponseChoice and sr.notificationId =:notificationId"
      ;

  /**
   * Get the latest notificationId that contains simple response choices for a phone number.
   */
  private static final String GET_LATEST_NTFN_ID_BY_PHONE_NUMBER = "select"
      + " max(sr.notificationId)"
      + " from SimpleResponseChoice as sr"
      + " where sr.phoneNumber =:phoneNumber "
      ;

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearExpiredResponseChoices(Date expiryDate) {

    // A bulk HQL delete goes straight to the database. SimpleResponseChoice objects already loaded
    // in the session are not changed by it.
    Query query = getSession().createQuery(CLEAR_EXPIRED_RESPONSE_CHOICES);
    query.setParameter("expiryDate", expiryDate);        
    query.executeUpdate();

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getNextResponseChoicesForNumber(String phoneNumber,
      long notificationId,
      long eventId,
      List<String> responseChoices) {
    // An empty list returns at once without running the query. This also keeps lenBuf.setLength
    // below from being called with -1, which would throw StringIndexOutOfBoundsException.
    if (responseChoices.isEmpty()) {
      return Collections.emptyList();
    }
    
    // The choices are sent as two strings instead of a list: the lengths separated by commas, and
    // the choices joined with no separator. For example, ["Yes","No"] gives lenCSV "3,2" and
    // choicesConcat "YesNo", and the lengths mark where each choice ends.
    StringBuilder lenBuf = new StringBuilder();
    StringBuilder choicesBuf = new StringBuilder();
    for (String responseChoice : responseChoices) {
      lenBuf.append(responseChoice.length());
      lenBuf.append(',');
      choicesBuf.append(responseChoice);
    }
    // Removes the trailing comma the loop leaves after the last length. This relies on the list
    // being non-empty.
    lenBuf.setLength(lenBuf.length() - 1);
    String lenCSV = lenBuf.toString();
    String choicesConcat = choicesBuf.toString();
    
    // The SQL is looked up by name. Every parameter set below must be declared in that query, or
    // Hibernate rejects the setParameter call.
    Query simpleResponseQuery = getSession().getNamedQuery(getSimpSMSRespQuery());

    simpleResponseQuery.setParameter("phoneNumber", phoneNumber);
    simpleResponseQuery.setParameter("notificationId", notificationId);
    simpleResponseQuery.setParameter("eventId", eventId);
    // Gives the query the number of entries encoded in lenCSV and choicesConcat.
    simpleResponseQuery.setParameter("responseChoicesSize", responseChoices.size());
    simpleResponseQuery.setParameter("lenCSV", lenCSV);
    simpleResponseQuery.setParameter("choicesConcat", choicesConcat);

    return HibernateCastUtil.list(simpleResponseQuery);
  }
  
  /**
   * @return name of the named native query for simple SMS responses
   */
  private String getSimpSMSRespQuery() {
    return "SIMP_SMS_RESP_QUERY_POSTGRES";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateResponseChoices(List<String> simpleResponseChoices,
      String phoneNumber,
      long notificationId,
      long eventId,
      List<String> responseChoices) {

    // Creates one entity per simple choice and pairs it with the response at the same position in
    // responseChoices, so the two lists are treated as parallel. For example, ["1","2"] with
    // ["Yes","No"] stores 1 with Yes and 2 with No.
    for (String simpResponseChoice : simpleResponseChoices) {

      SimpleResponseChoice simpleResponseChoice = new SimpleResponseChoice();
      simpleResponseChoice.setNotificationId(notificationId);
      simpleResponseChoice.setEventId(eventId);
      // Integer.valueOf throws NumberFormatException on a non-numeric string. That ends the loop
      // after earlier entities have already been passed to saveOrUpdate.
      simpleResponseChoice.setSimpleResponseChoice(Integer.valueOf(simpResponseChoice));
      simpleResponseChoice.setResponseChoice(responseChoices.get(simpleResponseChoices.indexOf(simpResponseChoice)));
      simpleResponseChoice.setPhoneNumber(phoneNumber);    
      
      getSession().saveOrUpdate(simpleResponseChoice);

    }

  }
  
  @Override
  public List<String> getResponseChoicesForNotification(long notificationId) {

    // The choices come back as Integers sorted numerically and are only turned into strings
    // afterwards. So "10" follows "9" rather than "1".
    Query query = getSession().createQuery(GET_RESPONSE_CHOICES_FOR_NTFN);
    query.setParameter("notificationId", notificationId);
    List<Integer> queryResult = HibernateCastUtil.list(query);

    List<String> responseChoices = new ArrayList<String>(queryResult.size());
    responseChoices.addAll(queryResult.stream().map(String::valueOf).collect(Collectors.toList()));
    return responseChoices;

  }

  @Override
  public String getResponseForSimpleResponseChoice(Integer simpleResponseChoice,
      long notificationId) {

    // At most one row is fetched, and the query has no order by.
    Query query = getSession().createQuery(GET_RESP_FOR_SIMP_RESP)
        .setParameter("simpleResponseChoice", simpleResponseChoice)
        .setParameter("notificationId", notificationId)
        .setFetchSize(1)
        .setMaxResults(1);

    return HibernateCastUtil.listFirst(query, null);

  }

  @Override
  public long getNotificationIdForResponse(String phoneNumber, Integer simpleResponseChoice) {

    // The same phone number and number can appear under several notifications, and only one row is
    // read here.
    Query query = getSession().createQuery(GET_NTFN_ID_FOR_RESPONSE).setParameter("phoneNumber", phoneNumber)
        .setParameter("simpleResponseChoice", simpleResponseChoice)
        .setFetchSize(1)
        .setMaxResults(1);
    List<Number> list = HibernateCastUtil.list(query); 
    // An empty result maps to INVALID_NOTIFICATION_ID (-1), so callers must check for it before
    // using the id.
    return list.isEmpty() ? INVALID_NOTIFICATION_ID : list.get(0).longValue();
  }

  @Override
  public long getLatestNotificationIdByPhoneNumber(String phoneNumber) {

    Query query = getSession().createQuery(GET_LATEST_NTFN_ID_BY_PHONE_NUMBER).setParameter("phoneNumber", phoneNumber)
        .setFetchSize(1)
        .setMaxResults(1);
    List<Number> list = HibernateCastUtil.list(query);
    // max() over no matching rows still yields one row, holding null. The null check is what
    // catches an unknown phone number, and both cases return -1.
    return list.isEmpty() || list.get(0) == null ? INVALID_NOTIFICATION_ID : list.get(0).longValue();
    
  }

}
