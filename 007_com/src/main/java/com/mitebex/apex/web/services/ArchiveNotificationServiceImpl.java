/*
 * Looks up past notifications in either a runtime or an archive set of persistence entities, and
 * the caller picks the set on each call. The two page searches add a criterion that the STATE
 * field equals false. They then choose the runtime name map when selectFrom matches "Runtime"
 * ignoring case, or the archive map otherwise, and pass the criteria and entity names to a DAO.
 * Single recipient and source lookups try the runtime entity first and fall back to the archive
 * entity. The two name maps are static, built on first use and shared by every instance.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.AlertSearchFieldName;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveNotificationServiceImpl extends TelviRoObject implements ArchiveNotificationService {

    private GroupNotificationDAO groupNotificationDAO;
    private PersonNotificationDAO personNotificationDAO;
    private NotificationDAO notificationDAO;

    /**
     * Static and filled by its getter on first call; both maps use the same five logical keys and
     * differ only in the entity names they return.
     */
    private static Map<String, String> archiveOnlyEntityNames = null;
    private static Map<String, String> runtimeOnlyEntityNames = null;

    /**
     * Compared against selectFrom ignoring case, so "runtime" also matches; any other value,
     * including "Archive", selects the archive map, and a null selectFrom throws
     * NullPointerException from equalsIgnoreCase.
     */
    private static final String RUNTIME = "Runtime";

    @Override
    public GroupNotificationsPage findPastGroupNotifications(List<SearchCriteria> criterias, PaginationSettings paginationSettings, String selectFrom) {
        // The criterion goes into the caller's first SearchCriteria only, so the list must be
        // non-empty; an empty list makes get(0) throw IndexOutOfBoundsException before any search
        // runs.
        SearchCriterion sc = new BasicSearchCriterionImpl();
        sc.setIsCaseInsensitive(false);
        sc.setOperator(SearchType.EQUALS);
        sc.setSearchFieldName(AlertSearchFieldName.STATE.getAccessorName());
        sc.setValue(Boolean.FALSE);
        criterias.get(0).addSearchCriterion(sc);

        // Example: selectFrom "RUNTIME" resolves GroupNotification to
        // RuntimeGroupNotificationImpl, while "Archive" or "" resolves it to
        // ArchiveGroupNotificationImpl.
        Map<String, String> entityMap = selectFrom.equalsIgnoreCase(RUNTIME) ? getRuntimeOnlyEntityNames() : getArchiveOnlyEntityNames();
        String searchEntity = entityMap.get("GroupNotification");

        // The group DAO receives one resolved entity name.
        return getGroupNotificationDAO().findGroupNotifications(criterias, paginationSettings, searchEntity);
    }

    @Override
    public PersonNotificationsPage findPastPersonNotifications(SearchCriteria criteria, Group coverage, PaginationSettings paginationSettings,
            String selectFrom) {
        SearchCriterion sc = new BasicSearchCriterionImpl();
        sc.setIsCaseInsensitive(false);
        sc.setOperator(SearchType.EQUALS);
        sc.setSearchFieldName(AlertSearchFieldName.STATE.getAccessorName());
        sc.setValue(Boolean.FALSE);
        // The same STATE equals false criterion is added here, but directly to the single criteria
        // object the caller passed.
        criteria.addSearchCriterion(sc);
        Map<String, String> entityNames = selectFrom.equalsIgnoreCase(RUNTIME) ? getRuntimeOnlyEntityNames() : getArchiveOnlyEntityNames();
        // The person DAO receives the whole name map rather than one entry, so it can resolve
        // whichever of the five keys it needs.
        return getPersonNotificationDAO().findPersonNotifications(criteria, coverage, paginationSettings, entityNames);
    }

    @Override
    public RecipientNotification getRecipientNotification(long notificationId) {
        // The cast relies on the entity behind the RecipientNotification key yielding a
        // RecipientNotification; a null result passes through the cast as null.
        return (RecipientNotification) getNotification("RecipientNotification", notificationId);
    }

    @Override
    public SourceNotification getSourceNotification(long notificationId) {
        // The cast relies on the entity behind the SourceNotification key yielding a
        // SourceNotification; null passes through unchanged.
        return (SourceNotification) getNotification("SourceNotification", notificationId);
    }

    /**
     * Returns null when neither entity holds the id. Runtime is queried first, so an id present in
     * both entities returns the runtime copy and the archive is never read.
     */
    private Notification getNotification(String key, long notificationId) {
        String archiveEntityName = getArchiveOnlyEntityNames().get(key);
        String runtimeEntityName = getRuntimeOnlyEntityNames().get(key);
        Notification notification = getNotificationDAO().getNotificationFromEntity(runtimeEntityName, notificationId);
        if (notification == null) {
            // This line reads the field directly, which is the same object that getNotificationDAO
            // returns.
            notification = notificationDAO.getNotificationFromEntity(archiveEntityName, notificationId);
        }
        return notification;
    }

    /**
     * @return the groupNotificationDAO
     */
    public GroupNotificationDAO getGroupNotificationDAO() {
        return groupNotificationDAO;
    }

    /**
     * @param groupNotificationDAO
     *            the groupNotificationDAO to set
     */
    public void setGroupNotificationDAO(GroupNotificationDAO groupNotificationDAO) {
        this.groupNotificationDAO = groupNotificationDAO;
    }

    /**
     * @return the personNotificationDAO
     */
    public PersonNotificationDAO getPersonNotificationDAO() {
        return personNotificationDAO;
    }

    /**
     * @param personNotificationDAO
     *            the personNotificationDAO to set
     */
    public void setPersonNotificationDAO(PersonNotificationDAO personNotificationDAO) {
        this.personNotificationDAO = personNotificationDAO;
    }

    /**
     * @return the notificationDAO
     */
    public NotificationDAO getNotificationDAO() {
        return notificationDAO;
    }

    /**
     * @param notificationDAO
     *            the notificationDAO to set
     */
    public void setNotificationDAO(NotificationDAO notificationDAO) {
        this.notificationDAO = notificationDAO;
    }

    /**
     * Builds the archive map on the first call and returns that same mutable map on every later
     * call. A caller that puts into it changes lookups for all instances.
     */
    public static Map<String, String> getArchiveOnlyEntityNames() {
        if (archiveOnlyEntityNames == null) {
            // define archive only entity names
            archiveOnlyEntityNames = new HashMap<String, String>();

            archiveOnlyEntityNames.put("GroupNotification", "ArchiveGroupNotificationImpl");
            archiveOnlyEntityNames.put("PersonNotification", "ArchivePersonNotificationImpl");
            archiveOnlyEntityNames.put("TeamNotification", "ArchiveTeamNotificationImpl");
            archiveOnlyEntityNames.put("RecipientNotification", "ArchiveRecipientNotificationImpl");
            archiveOnlyEntityNames.put("SourceNotification", "ArchiveSourceNotificationImpl");
        }
        return archiveOnlyEntityNames;
    }

    /**
     * Built in the same way as the archive map, with the same five keys, each mapped to its
     * runtime entity name.
     */
    public static Map<String, String> getRuntimeOnlyEntityNames() {
        if (runtimeOnlyEntityNames == null) {
            runtimeOnlyEntityNames = new HashMap<String, String>();

            runtimeOnlyEntityNames.put("GroupNotification", "RuntimeGroupNotificationImpl");
            runtimeOnlyEntityNames.put("PersonNotification", "RuntimePersonNotificationImpl");
            runtimeOnlyEntityNames.put("TeamNotification", "RuntimeTeamNotificationImpl");
            runtimeOnlyEntityNames.put("RecipientNotification", "RuntimeRecipientNotificationImpl");
            runtimeOnlyEntityNames.put("SourceNotification", "RuntimeSourceNotificationImpl");
        }
        return runtimeOnlyEntityNames;
    }
}
