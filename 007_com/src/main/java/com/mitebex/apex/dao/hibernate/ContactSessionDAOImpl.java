/*
 * Stores, finds, deletes and counts contact sessions through Hibernate, and counts them per
 * organization. Every HQL statement is put together at class load from entries of a shared string
 * table plus the ContactSession class name, and the named parameters are taken from that same
 * table. Deleting an expired session depends on a second query that counts the person's live
 * notifications in certain states: a session is removed only when that count is zero.
 * checkAndSaveUniquePersonContactSession flushes after it saves or deletes, so its changes reach
 * the database before it returns.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.SessionTypeUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Relies on inherited getHibernateTemplate, getSession, isPartitionPruneAvailable and getTableName
 * for all database access.
 */
public class ContactSessionDAOImpl extends DBMetaDataDAOImpl implements ContactSessionDAO{

   private LogProxy logProxy = new LogProxy(this.getClass());

   /**
    * The query constants below read this during static initialisation, so it must stay declared
    * above them. Reassigning it later would not change the strings already built.
    */
   protected static String CONTACT_SESSION_CLASS = ContactSession.class.getName();

   /**
    * Entries are read by index. Indexes 0 to 7 are named-parameter names and 8 to 10 are leading
    * HQL fragments, so reordering this table breaks every query. It must also be declared before
    * the constants that read it, or static initialisation would see null.
    */
   private static final String[] queryStrings = new String[] {
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
         __R(""),
   };

   /**
    * Takes one positional parameter, a person id passed as Long.
    */
   private static final String HSQL_GET_SESSION_BY_PERSON =
         new StringBuilder()
         .append(queryStrings[8])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .toString();

   /**
    * Takes one positional parameter, the node id.
    */
   private static final String HSQL_GET_SESSION_BY_NODE =
         new StringBuilder()
         .append(queryStrings[8])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .toString();

   /**
    * Binds the named parameter queryStrings[0] to a timestamp in deleteExpiredContactSessions.
    */
   private static final String HSQL_FIND_EXPIRED_SESSIONS =
         new StringBuilder()
         .append(queryStrings[8])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .toString();

   /**
    * Named parameters are queryStrings[2], [3], [4] and [6], plus [5] in the pruned variant.
    */
   private static final String HSQL_GET_NTF = __R("");

   /**
    * Adds the clause that needs the queryStrings[5] table-name parameter, bound only when
    * partition pruning is available.
    */
   private static final String HSQL_GET_NTF_USE_PRUNE =
         new StringBuilder()
         .append(HSQL_GET_NTF)
         .append(__R(""))
         .toString();

   /**
    * Each result row is an Object[] of organization id and count, filtered by the session type
    * bound to queryStrings[1].
    */
   private static final String HSQL_GET_ORG_SESSION_COUNT_BY_TYPE =
         new StringBuilder()
         .append(queryStrings[10])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .append(__R(""))
         .append(__R(""))
         .toString();

   /**
    * Returns the same two-column rows as the typed variant but without a type filter.
    */
   private static final String HSQL_GET_ORG_SESSION_COUNT =
         new StringBuilder()
         .append(queryStrings[10])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .append(__R(""))
         .toString();

   /**
    * Returns a single Long for the organization id bound to queryStrings[7].
    */
   private static final String HSQL_GET_SESSION_COUNT =
         new StringBuilder()
         .append(queryStrings[9])
         .append(CONTACT_SESSION_CLASS)
         .append(__R(""))
         .append(__R(""))
         .toString();

   /**
    * Determines whether the given person has an existing contact session.
    */
   public boolean isSessionValid(Person person){
      // A null person throws before any query runs. Any matching row, however many, yields true.
      List list = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, Long.valueOf(person.getId()));
      if (list != null && list.size() > 0){
         return true;
      }
      return false;
   }

   /**
    * Deletes the contact session with the given id, if it exists.
    * @param id
    */
   public void deleteSession(long id){
      // A missing id makes this a no-op rather than an error, because get returns null for an
      // absent row.
      ContactSession session = getContactSession(id);
      if (session == null) return;
      getHibernateTemplate().delete(session);
   }

   /**
    * Saves or updates a contact session.
    */
   public void saveOrUpdateSession(ContactSession session){
      if (session == null){
         // Null is rejected with a logged message instead of being passed to Hibernate.
         throw new TelviRoDatabaseAccessException(getLogProxy().logString(LogMessages.INVALID_CONTACT));
      }
      getHibernateTemplate().saveOrUpdate(session);
   }

   public void deleteSessionByPersonId(long personId) {
      // Every matching row is deleted one by one, not only the first.
      List sessions = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, Long.valueOf(personId));
      if (sessions != null && sessions.size() > 0)
      {
         for (int n = 0; n < sessions.size(); n++)
         {
            getHibernateTemplate().delete(sessions.get(n));
         }
      }
   }

   public ContactSession getContactSession(long id) {
      // Hibernate's get returns null when no row has this id.
      return getHibernateTemplate().get(ContactSession.class, Long.valueOf(id));
   }

   public ContactSession findContactSessionByPersonId(long personId) {
      List list = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, Long.valueOf(personId));
      ContactSession session = null;
      if (list != null && list.size() > 0){
         // If several rows match, only the first one, in the order the query returns them, is
         // used.
         session = (ContactSession)list.get(0);
      }
      return session;
   }

   /**
    * Verify if current contact session can be saved.
    * If there's a session and it has expired, then
    * delete it and then create a new one.
    */
   public boolean checkAndSaveUniquePersonContactSession(ContactSession session){
      List list = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, Long.valueOf(session.getPersonId()));
      boolean changed = false;

      // With no existing session for the person, the new one is saved and flushed at once, and the
      // method reports true.
      if (list == null || list.size() <= 0){
         changed = true;
         getHibernateTemplate().saveOrUpdate(session);
         getSession().flush();
         return changed;
      }

      // A notification in any of these three states keeps an expired session from being deleted.
      ArrayList<String> statusList = new ArrayList<String>();
      statusList.add(LiveNotificationState.DISPATCHING.toString());
      statusList.add(LiveNotificationState.PROCESSING.toString());
      statusList.add(LiveNotificationState.SERVICEABLE.toString());

      for(Iterator i = list.iterator(); i.hasNext();){
         ContactSession contactSession = (ContactSession)i.next();
         // For example, an expired session whose person has one PROCESSING notification is kept.
         // An unexpired session is always kept.
         if (contactSession.isExpired() && getNumberOfLiveNotification(contactSession.getPersonId(), statusList) == 0){
            changed = true;
            getHibernateTemplate().delete(contactSession);
         }
      }

      // The new session is saved only if at least one old session was removed. If every existing
      // session was kept, nothing is saved and false is returned.
      if (changed) getHibernateTemplate().saveOrUpdate(session);

      // Sends the pending deletes and the save to the database before the result is returned.
      getSession().flush();
      return changed;
   }

   /**
    * To delete all contact sessions of the provided node.
    */
   public void deleteAllContactSessions(long nodeId){
      // The node id is autoboxed as the single positional parameter. An empty list simply skips
      // the loop.
      List list = getHibernateTemplate().find(HSQL_GET_SESSION_BY_NODE, nodeId);
      if (list == null ) return;

      for(Iterator i = list.iterator(); i.hasNext();){
         ContactSession contactSession = (ContactSession)i.next();
		 getHibernateTemplate().delete(contactSession);
      }
   }

   /**
    * To delete all expired contact sessions. Do not delete them if there are any pending notifications.
    */
   public void deleteExpiredContactSessions(Date date){
      org.hibernate.Query query = getSession().createQuery(HSQL_FIND_EXPIRED_SESSIONS);
      // The date is bound through the UTC timestamp user type, so it is compared in UTC.
      query.setParameter(queryStrings[0], date, Hibernate.custom(TimestampUTCUserType.class));

      List list = query.list();
      if (list == null || list.size() <= 0) return;

      // Unlike the uniqueness check, SERVICEABLE is not listed here, so an expired session whose
      // only notifications are serviceable is deleted.
      ArrayList<String> statusList = new ArrayList<String>();
      statusList.add(LiveNotificationState.DISPATCHING.toString());
      statusList.add(LiveNotificationState.PROCESSING.toString());

      for(Iterator i = list.iterator(); i.hasNext();){
         ContactSession contactSession = (ContactSession)i.next();
         if (getNumberOfLiveNotification(contactSession.getPersonId(), statusList) == 0){
            getHibernateTemplate().delete(contactSession);
         }
      }
   }

   /**
    * Return map of organization ID and its current number of sessions of the given type
    * @param sessionType
    * @return Map&lt;Long, Long&gt; Organization ID and the count of its sessions
    */
   public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType){
      Map<Long, Long> countMap = new HashMap<Long, Long>();

      org.hibernate.Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT_BY_TYPE);
      query.setParameter(queryStrings[1], sessionType, Hibernate.custom(SessionTypeUserType.class));

      List list = query.list();
      if (list == null || list.size() <= 0){
         return countMap;
      }

      for (Iterator i = list.iterator(); i.hasNext();){
         // Element 0 is the organization id and element 1 the count. A repeated organization id
         // would overwrite the earlier entry.
         Object[] objs = (Object[])i.next();
         long key = (Long)objs[0];
         long value = (Long)objs[1];
         countMap.put(key, value);
      }

      return countMap;
   }

   /**
    * Return map of organization ID and its current number of total sessions
    * @return Map&lt;Long, Long&gt; Organization ID and the count of its sessions
    */
   public Map<Long, Long> getCountOfSessionsByOrg(){
      Map<Long, Long> countMap = new HashMap<Long, Long>();

      // No parameters are bound, so every session is counted per organization.
      org.hibernate.Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT);
      List list = query.list();

      if (list == null || list.size() <= 0){
         return countMap;
      }

      for (Iterator i = list.iterator(); i.hasNext();){
         Object[] objs = (Object[])i.next();
         long key = (Long)objs[0];
         long value = (Long)objs[1];
         countMap.put(key, value);
      }

      return countMap;
   }

   public Long getCountOfSessions(long orgId){
      org.hibernate.Query query = getSession().createQuery(HSQL_GET_SESSION_COUNT);
      // uniqueResult returns the single count value produced by the query.
      query.setLong(queryStrings[7], orgId);
      return (Long)query.uniqueResult();
   }

   private int getNumberOfLiveNotification(long personId, ArrayList<String> liveNotificationStatus){
      String hql = HSQL_GET_NTF;
      // Chooses the pruned query when the database supports partition pruning. The same check at
      // the binding below must agree, or a declared parameter would go unbound.
      if (isPartitionPruneAvailable()) hql = HSQL_GET_NTF_USE_PRUNE;

      org.hibernate.Query query = getSession().createQuery(hql);

      query.setLong(queryStrings[3], personId);
      query.setString(queryStrings[4], MessageProtocol.PSTN.toString());
      query.setString(queryStrings[2], MessageProtocol.SIP.toString());
      query.setParameterList(queryStrings[6], liveNotificationStatus);

      if (isPartitionPruneAvailable()){
         query.setParameter(queryStrings[5], getTableName(LiveNotificationImpl.class));
      }

      // The result is the number of rows returned, not a count computed in the database.
      List list = query.list();
      if (list != null){
         return list.size();
      }
      else{
         return 0;
      }
   }

   private LogProxy getLogProxy() {
      return logProxy;
   }

   /**
    * Decodes an encoded string: a single-character string is first xored with 'H',
    * then every character is xored with a key cycling by position.
    */
   private static String __R(String str){
      char[] chars = ((String)str).toCharArray();

      // A one-character input gets an extra xor with 'H' before the positional pass.
      if (chars.length < 2 && chars.length != 0){
         chars[0] ^= 'H';
      }

      StringBuilder temp1 = new StringBuilder();

      // The xor key repeats every five characters, chosen by the character's position modulo 5.
      for (int n = 0; n < chars.length; n++){
         char temp2 = chars[n];
         switch(n % 5)
         {
            case 0:
               temp2 ^= 0x5F;
               break;
            case 1:
               temp2 ^= 6;
               break;
            case 2:
               temp2 ^= 97;
               break;
            case 3:
               temp2 ^= 12;
               break;
            default:
               temp2 ^= 72;
               break;
         }
         temp1.append(temp2);
      }
      // The decoded value is interned, so equal decoded strings share one instance.
      return temp1.toString().intern();
   }
}
