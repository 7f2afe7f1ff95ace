/*
 * Hibernate-backed data access for group notifications: it loads and saves notifications by id,
 * lists notifications related to a supervisor person or a group, pages through matching or active
 * notifications, and counts child recipient notifications. Query texts come from static constants
 * and a string table, all built once at class load, and are run through the inherited session or
 * Hibernate template with named parameters. When the inherited isPartitionPruneAvailable check is
 * true, queries switch to variants that take an extra table-name parameter, or search criteria
 * gain a prune element built from date bounds. Each paging method runs a count query first and
 * then a limited list query, and derives the page count from that total.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;

/**
 * Session, Hibernate template, table names, the partition-prune switch and the
 * pruneGreaterThan/pruneLessThan helpers all come from the DBMetaDataDAOImpl hierarchy rather than
 * from this class.
 */
public class GroupNotificationDAOImpl extends DBMetaDataDAOImpl implements GroupNotificationDAO {     
    /**
     * Used only through getLogProxy, to build the messages carried by the argument and not-found
     * exceptions.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * These query constants are computed during static initialization in declaration order,
     * through the same two helpers that fill the string table.
     */
    private static final String QUERY_GROUP_NOTIFICATIONS_PRUNE_CLAUSE =
        xorString(xorChars(""));

    private static final String QUERY_RELATED_GROUP_NOTIFICATIONS =     
        xorString(xorChars(""));

    private static final String QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS =      
        xorString(xorChars(""));

    private static final String COUNT_QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
        xorString(xorChars(""));

    private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS =
        xorString(xorChars(""));

    /**
     * Pruning variant of the active group query, made by replacing one substring of it with
     * another. It must stay declared after QUERY_ACTIVE_GROUP_NOTIFICATIONS, because static fields
     * initialize in textual order and the replace call would otherwise see null.
     */
    private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS_USE_PRUNE =
        QUERY_ACTIVE_GROUP_NOTIFICATIONS.replace(xorString(xorChars("")), xorString(xorChars("")));

    private static final String QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE =        
        xorString(xorChars(""));

    private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT =
        xorString(xorChars(""));

    private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT = 
        xorString(xorChars(""));

    /**
     * Entries are looked up by fixed index: 0 is the date field name used for sorting and pruning,
     * 5, 13, 3, 4, 2 and 6 are parameter names, 7, 8, 9, 11 and 12 are query texts or fragments,
     * and 10 is the descending sort label.
     */
    private static final String[] STRINGS;
    // obfuscated string table, decoded once when the class is loaded
    static {
        // Position in this array is the index other methods use, so inserting or reordering
        // entries shifts every later lookup.
        String[] xored = {
        /*0000*/ "",
        /*0001*/ "",
        /*0002*/ "",
        /*0003*/ "",
        /*0004*/ "",
        /*0005*/ "",
        /*0006*/ "",
        /*0007*/ "",
        /*0008*/ "",
        /*0009*/ "",
        /*0010*/ "",
        /*0011*/ "",
        /*0012*/ "",
        /*0013*/ "",
        };
        // Each entry goes through xorChars and then xorString, the same two-step path the query
        // constants use.
        String[] result = new String[xored.length];
        for (int i = 0; i < xored.length; i++) {
            result[i] = xorString(xorChars(xored[i]));
        }
        STRINGS = result;
    }

    // single-character strings get an extra mask on their only character
    private static char[] xorChars(String s) {
        // toCharArray returns a fresh array, so masking it in place leaves the source string
        // untouched. An empty input yields an empty array.
        char[] chars = s.toCharArray();
        // A one-character string is masked here with 47 and then with 14 at position 0 in
        // xorString, a net mask of 14 ^ 47 = 33. Longer strings get only the rotating key.
        if (chars.length == 1) {
            final int xorMask = 47; 
            chars[0] = (char) (chars[0]  ^ xorMask);
        }
        return chars;
    }

    // unmasks every character with a five-value rotating key
    private static String xorString(char[] chars) {
        // The key repeats every five positions. For example, index 7 gives 7 % 5 = 2 and mask 5,
        // and index 9 falls to the default and gets mask 47. XOR with the same mask restores the
        // original character.
        for (int i = 0; i < chars.length; i += 1) {
            int xorMask;
            switch (i % 5) {
                case 0:
                    xorMask = 14;
                    break;
                case 1:
                    xorMask = 76;
                    break;
                case 2:
                    xorMask = 5;
                    break;
                case 3:
                    xorMask = 76;
                    break;
                default:
                    xorMask = 47;
                    break;
            }
            chars[i] = (char) (chars[i]  ^ xorMask);
        }
        // intern makes equal results share one canonical String instance.
        return new String(chars).intern();
    }

    // returns the variant of the notification associated with the specified id,
    // or null if no notification is associated with that id
    @Override
    public GroupNotification getNotification(long notificationId) {
        // The id is boxed for the template lookup, which yields null when no row matches.
        return (GroupNotification) getHibernateTemplate().get(GroupNotificationImpl.class, Long.valueOf(notificationId));
    }

    @Override
    public void saveOrUpdateNotification(GroupNotification groupNotification) {
        // The notification is persisted whether it is new or already stored. The template chooses
        // between insert and update.
        getHibernateTemplate().saveOrUpdate(groupNotification);
    }
    
    /**
     * The process id is bound as the single positional parameter of query string 9, and the
     * untyped result list is cast to strings. A null process fails on getId before any query runs.
     */
    public List<String> getRelatedGroups(TelviRoProcess telviRoProcess) {
        @SuppressWarnings("unchecked")
        List<String> groups =
            (List) getHibernateTemplate().find(STRINGS[9], Long.valueOf(telviRoProcess.getId()));
        return groups;
    }

    @Override
    public Collection<GroupNotification> getRelatedGroupNotifications(Person person) {
        // The person is checked before any query is built, so a null argument never reaches
        // Hibernate.
        if (person == null) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(LogMessages.INVALID_TARGET_SUPVISOR));
        }

        Query query = getSession().createQuery(QUERY_RELATED_GROUP_NOTIFICATIONS);
        // The person is bound under the same parameter name (entry 5) that every
        // supervisor-related query in this class uses.
        query.setParameter(STRINGS[5], person);

        @SuppressWarnings("unchecked")
        Collection<GroupNotification> notifications = query.list();
        
        return notifications;
    }
    
    @Override
    public Collection<GroupNotification> getActiveRelatedGroupNotifications(Person person) {
        if (person == null) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(LogMessages.INVALID_TARGET_SUPVISOR));
        }

        // Same flow as getRelatedGroupNotifications but with the active-only query.
        Query query = getSession().createQuery(QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS);
        query.setParameter(STRINGS[5], person);

        @SuppressWarnings("unchecked")
        Collection<GroupNotification> notifications = query.list();
        
        return notifications;
    }
    
    /**
     * This method builds a query from the given column and search criteria, adds partition prune 
     * criteria where available, counts the matching group notifications and then loads the 
     * requested page of them, sorted in the direction given by the pagination settings.  
     * 
     * @param criterionList The search criteria to apply
     * @param criterionFilterSettings The page number, page size and sort direction
     * @param orderByColumn The part inserted into the query string
     * @return The requested page of group notifications
     */
    @Override
    public GroupNotificationsPage findGroupNotifications(List<SearchCriteria> criterionList, 
        PaginationSettings criterionFilterSettings,  String orderByColumn) {

        // The page number is 1-based. Page 3 with 20 rows per page gives offset (3 - 1) * 20 = 40.
        // Page 0 gives -20, which the later offset > 0 check simply ignores.
        int currentPageNumber = criterionFilterSettings.getCurrentPageNumber();
        int currentPage = criterionFilterSettings.getDisplayListSize();

        int offset = (currentPageNumber -1) * currentPage;

        // A null or empty criteria list is rejected with a not-found exception before any session
        // work.
        if ((criterionList == null) || (criterionList.isEmpty())) {
            throw new TelviRoNotFoundException(
                    getLogProxy().logString(LogMessages.INVALID_CRI));
            }
        HibernateQueryUtil queryFilter = new HibernateQueryUtil();

        // The query text is the fixed prefix (entry 11), then orderByColumn copied in verbatim,
        // then the fixed suffix (entry 12).
        StringBuilder hql= new StringBuilder(STRINGS[11]);
        hql.append(orderByColumn);
        hql.append(STRINGS[12]);
        queryFilter.setQueryString(hql.toString());
        queryFilter.setHibernateSession(getSession());

        // This may append a prune element to the caller's list, so the list grows. It must run
        // before the loop so that the prune element is ANDed in too.
        addGroupNotificationPrune(criterionList);
            
        for (SearchCriteria criterion : criterionList){
            queryFilter.and(criterion);
        }
        
        // The total is counted with all criteria applied, before any paging limits are set on the
        // list query.
        Long mactchingAlerts = (Long) queryFilter.getCountQuery().uniqueResult();
        
        int totalNumberOfMatchingAlerts = mactchingAlerts.intValue(); 
       
        // An offset past the end is clamped to the total. With 35 matches and offset 40, the list
        // starts at row 35 and comes back empty.
        if(offset >totalNumberOfMatchingAlerts){
            offset=totalNumberOfMatchingAlerts;
        }

        // Sorting is always on the same field name (entry 0) that the prune step treats as the
        // date field. It is ascending unless the label equals entry 10.
        List<String> sortColumns = new ArrayList<String>();
        sortColumns.add(STRINGS[0]);
        boolean sortByDateTimeAscending = true;
        if(criterionFilterSettings.getSortDirectionLabel() != null && criterionFilterSettings.getSortDirectionLabel().equals(STRINGS[10])){
            sortByDateTimeAscending = false;
        }

        queryFilter.orderBy(sortColumns,sortByDateTimeAscending);
        
        Query query = queryFilter.getQuery();
      
        // A page size of zero or less leaves the result unlimited.
        if (currentPage > 0){
            query.setMaxResults(currentPage);   
        }

        if(offset > 0){
            query.setFirstResult(offset);
        }

        @SuppressWarnings("unchecked")
        List<GroupNotification> alerts = query.list();

        GroupNotificationsPage groupNotificationsPage = new GroupNotificationsPageImpl();
        groupNotificationsPage.setAlerts(alerts);

        // This is ceiling division. 45 matches at 20 per page gives 2 pages with remainder 5, so 3
        // pages. With no page size there is one page if anything matched, otherwise zero.
        int numberOfPages = currentPage > 0 ? totalNumberOfMatchingAlerts/currentPage : (totalNumberOfMatchingAlerts > 0 ? 1 : 0);
        int remainingAlerts = currentPage > 0 ? totalNumberOfMatchingAlerts % currentPage : 0;
               
          if (remainingAlerts > 0){
              numberOfPages++;
          }
        
        groupNotificationsPage.setNumberOfPages(numberOfPages);  
        groupNotificationsPage.setNumberOfAlerts(totalNumberOfMatchingAlerts);                
       
        // returns the page of Group Notification objects based on the search criteria, current page number 
        // and sort direction
        return groupNotificationsPage;
    }

    /**
     * When partition pruning is available, this method collects the prune criteria derived from 
     * every search criteria element given in the criterionList into a new search criteria element,
     * and adds that element to the list if any prune criteria were collected. 
     * 
     * @param criterionList The list of search criteria items
     * @return The number of search criterions added as prune
     */
    int addGroupNotificationPrune(List<SearchCriteria> criterionList){
        // The prune element is appended only when at least one prune criterion was collected.
        // Otherwise the list is left as it was and 0 is returned.
        int pruneSize = 0;
        HibernateSearchCriteriaImpl pruneElement = new HibernateSearchCriteriaImpl();
        if(isPartitionPruneAvailable()){
            // The list is only read inside this loop. The add comes after the loop, which avoids a
            // ConcurrentModificationException from changing the list while iterating it.
            for (SearchCriteria criterion: criterionList){
                pruneSize += addGroupNotificationPrune(pruneElement, criterion);
            }
        }
        
        if (pruneSize > 0){
            criterionList.add(pruneElement);
        }
        
        return pruneSize;
    }
    
    /**
     * This method derives prune criteria from the greater-than and less-than date criterions of 
     * individualCriteria and adds them to the pruneElement.
     * 
     * @param pruneElement The search criteria element which will hold the prune criterions
     * @param individualCriteria The search criteria element whose criterions are inspected
     * @return The number of search criterions added as prune
     */
    private int addGroupNotificationPrune(SearchCriteria pruneElement, SearchCriteria individualCriteria){
        // The table name comes from the GroupNotificationImpl mapping and is passed to the
        // inherited prune helpers.
        List<SearchCriterion> pruneCriteria = new ArrayList<SearchCriterion>();
        String tableName = getTableName(GroupNotificationImpl.class);
        for (SearchCriterion criterion: individualCriteria.getSearchCriterion()){
            // The field name is matched case-insensitively. The value is cast to Date, so a
            // non-Date value here throws ClassCastException. Operators other than greater-than and
            // less-than add nothing.
            if (criterion.getSearchFieldName().equalsIgnoreCase(STRINGS[0])){
                if (criterion.getOperator() == SearchType.GREATER_THAN ){
                    pruneGreaterThan( pruneCriteria, (Date)criterion.getValue(), STRINGS[1], tableName);
                }else if (criterion.getOperator() == SearchType.LESS_THAN){
                    pruneLessThan( pruneCriteria, (Date)criterion.getValue(), STRINGS[1], tableName);
                }
            }
        }

        for (SearchCriterion pruneCriterion : pruneCriteria) {
            pruneElement.addSearchCriterion(pruneCriterion);
        }
        // The return value is however many entries the inherited helpers appended, not the number
        // of date criteria seen.
        return pruneCriteria.size();
    }

    @Override
    public List<GroupNotification> getActiveNotifications(Group group) {
        if (group == null) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(LogMessages.INVALID_NOTI_RECIP));
        }

        // The pruning variant names an extra table-name parameter. It is bound only when that
        // variant was chosen, so both isPartitionPruneAvailable checks must give the same answer.
        String queryForNotifications = QUERY_ACTIVE_GROUP_NOTIFICATIONS;
        if(isPartitionPruneAvailable()){
            queryForNotifications = QUERY_ACTIVE_GROUP_NOTIFICATIONS_USE_PRUNE;
        }
        Query query = getSession().createQuery(queryForNotifications);
        query.setParameter(STRINGS[13], group);
        if(isPartitionPruneAvailable()){
            query.setParameter(STRINGS[6], getTableName(GroupNotificationImpl.class));
        }

        @SuppressWarnings("unchecked")
        List<GroupNotification> activeNotifications = query.list();

        return activeNotifications;
    }
    
    @Override
    public GroupNotificationsPage getActiveNotifications(Person recipient, 
        int currentPage, int displayListSize) {
        // Same 1-based offset arithmetic as findGroupNotifications.
        int offset = (currentPage - 1) * displayListSize;

        String queryForCount = COUNT_QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS;
        if(isPartitionPruneAvailable()){
            // Entry 8 is the pruning counterpart of the count query, and it takes the table name
            // under entry 6.
            queryForCount = STRINGS[8];
        }
        Query countQuery = getSession().createQuery(queryForCount);
        countQuery.setParameter(STRINGS[5], recipient);     
        if(isPartitionPruneAvailable()){
            countQuery.setParameter(STRINGS[6], getTableName(GroupNotificationImpl.class));
        }

        // Unlike findGroupNotifications, a null count is treated here as zero matches.
        Long countResult = (Long) countQuery.uniqueResult();
        
        int totalNumberOfAlerts = 0;
        if (countResult != null)
            totalNumberOfAlerts = countResult.intValue(); 

        if(offset > totalNumberOfAlerts) 
                offset = totalNumberOfAlerts;

        String queryForNotifications = QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS;
        if(isPartitionPruneAvailable()){
            // Entry 7 is the list counterpart of the count variant chosen above, so the count and
            // the rows come from matching filters.
            queryForNotifications = STRINGS[7];
        }
        Query query = getSession().createQuery(queryForNotifications);
        query.setParameter(STRINGS[5], recipient);
        if(isPartitionPruneAvailable()){
            query.setParameter(STRINGS[6], getTableName(GroupNotificationImpl.class));
        }

        if (displayListSize > 0)
            query.setMaxResults(displayListSize);   

        if(offset > 0)
            query.setFirstResult(offset);

        @SuppressWarnings("unchecked")
        List<GroupNotification> results = query.list();

        GroupNotificationsPage groupNotificationsPage = new GroupNotificationsPageImpl();
        groupNotificationsPage.setAlerts(results);
                    
        // Same ceiling division: 41 alerts at 10 per page gives 4 plus remainder 1, so 5 pages.
        int numberOfPages = displayListSize > 0 ? totalNumberOfAlerts/displayListSize : (totalNumberOfAlerts > 0 ? 1 : 0);
        int remainingAlerts = displayListSize > 0 ? totalNumberOfAlerts % displayListSize : 0;
           
        if (remainingAlerts >0)
              numberOfPages++;

        groupNotificationsPage.setNumberOfPages(numberOfPages);  
        groupNotificationsPage.setNumberOfAlerts(totalNumberOfAlerts);     
        return groupNotificationsPage;
        
    }

    @Override
    public int unattemptedChildCount(GroupNotification groupNotification, Notification notification) {
        // When pruning is available, the recipient prune clause is appended as text to the end of
        // the count query. Its table parameter (entry 2) is bound from the
        // RecipientNotificationImpl mapping only in that case.
        String query = new String(UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT);
        if(isPartitionPruneAvailable()){
            query += QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE;
        }
        Query unattemptedCountQuery = getSession().createQuery(query);

        unattemptedCountQuery.setParameter(STRINGS[3], groupNotification);
        unattemptedCountQuery.setParameter(STRINGS[4], notification);
        if(isPartitionPruneAvailable()){
            unattemptedCountQuery.setParameter(STRINGS[2], getTableName(RecipientNotificationImpl.class));
        }

        // The first row of the iterated result holds the count. Narrowing long to int wraps values
        // above Integer.MAX_VALUE.
        long unattemptedCount = (Long)unattemptedCountQuery.iterate().next();

        return (int)unattemptedCount;
    }

    @Override
    public int nonFailedChildCount(GroupNotification groupNotification, Notification notification) {
        // Same steps as unattemptedChildCount, but counting children that have not failed.
        String query = new String(NON_FAILED_CHILDREN_NOTIFICATION_COUNT);
        if(isPartitionPruneAvailable()){
            query += QUERY_RECIPIENT_NOTIFICATIONS_PRUNE_CLAUSE;
        }
        Query nonFailedCountQuery = getSession().createQuery(query);
        nonFailedCountQuery.setParameter(STRINGS[3], groupNotification);
        nonFailedCountQuery.setParameter(STRINGS[4], notification);
        if(isPartitionPruneAvailable()){
            nonFailedCountQuery.setParameter(STRINGS[2], getTableName(RecipientNotificationImpl.class));
        }

        long nonFailedCount = (Long)nonFailedCountQuery.iterate().next();

        return (int)nonFailedCount;
    }

    /**
     * A plain holder that the paging methods fill through its setters. Because it is a non-static
     * inner class, each instance keeps a reference to this DAO.
     */
    public class GroupNotificationsPageImpl implements GroupNotificationsPage{

        int numberOfPages;
        int totalAlerts;
        List<GroupNotification> alerts;
        
        @Override
        public List<GroupNotification> getAlerts() {
            return alerts;
        }
        @Override
        public void setAlerts(List<GroupNotification> alerts) {
            this.alerts = alerts;
        }
        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }
        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }
        @Override
        public int getNumberOfAlerts() {
            return totalAlerts;
        }
        @Override
        public void setNumberOfAlerts(int totalAlerts) {
            this.totalAlerts = totalAlerts;
        }
    }  
    
    /**
     * Private accessor for the logger field.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    // counts old group level notifications that can be displayed on the alertList UI
    private static final String COUNT_QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
        "select count(distinct gn.id) "
        + QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS
        + " and gn.event.version < "
        + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion();

    @Override
    public int countActiveNotifications(Person person)
    {
        // This count has no partition-prune variant. It binds the person under the literal name
        // "supervisor".
        Query countQuery = getSession().createQuery(COUNT_QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS);
        countQuery.setParameter("supervisor", person);
        Long result = (Long)countQuery.uniqueResult();
        return result.intValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<GroupNotification> getOldActiveNotifications(Person person, int firstRecord, int returnSize)
    {
        // Here the version is bound as a parameter instead of copied into the text, and results
        // come newest first by creation date.
        Query query = getSession().createQuery(QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS
            + " and gn.event.version < :version order by gn.creationDate desc");
        query.setParameter("supervisor", person);
        query.setParameter("version", Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion());
        // firstRecord is a zero-based row offset, not a page number. A value of zero or less for
        // either limit leaves that limit unset.
        if (returnSize > 0)
            query.setMaxResults(returnSize);
        if (firstRecord > 0)
            query.setFirstResult(firstRecord);
        return query.list();
    }
}
