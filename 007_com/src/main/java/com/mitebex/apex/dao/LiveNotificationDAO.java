package com.mitebex.apex.dao;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.reports.TotalLiveNotificationReportRow;
import com.mitebex.apex.model.time.DateRange;

import java.util.Date;
import java.util.List;

/**
 * DAO interface that handles access to the backing data store for
 * {@link LiveNotification}s.
 * <p>LiveNotifications are instances of actual notifications values that are
 * to be dispatched to a user.
 *
 */
public interface LiveNotificationDAO {       
    /**
     * Fetch a live notification from the backing data store.
     * 
     * @param id the notificationId of the live notification.
     * @return the {@link LiveNotification} that was identified by the passed 
     * in parameter.
     */
    LiveNotification getNotification(final long id);
    
    /**
     * Persists or updates the (pending) notification to the underlying data 
     * store.  The update that takes place on the notification is to simply set
     * the status to {@link com.mitebex.apex.model.notifications.live.LiveNotificationState#PENDING}
     * so that is can be re-processed.  Notification status should be changed 
     * to pending so that {@link com.mitebex.apex.components.notification.PendingNotificationProcessor} 
     * will see it and attempt to re-dispatch the notification to the client.
     * 
     * @param toSave the (pending) notification to persist.
     */    
    void saveOrUpdateNotification(final LiveNotification toSave);

    /**
     * Fetch all offline voice notifications that haven't been queried since
     * the specified os creation time..
     * 
     * @param constraintTime is the time that is being used to filter out 
     * notification that should not be processed.  All notifications that have
     * been modified after this date should not be serviced as this is used 
     * for duplicate-checking.
     * @return a {@link List} (possible empty) of notifications which have a state of
     * {@link LiveNotificationState#PENDING} and for which the corresponding 
     * provider supports offline processing.  No duplicates will take place and the 
     * list is  limited in size.  The list may only be partial if there are more values 
     * than will be returned.
     */    
    List<QualifiedNotification> findServiceableLiveNotificationOlderThan(final Date constraintTime);
    
    /**
     * Fetch a {@link List} of all of the pending notifications for the 
     * specified user.
     * 
     * @param personId the user whose pending notifications should be retrieved.
     * @return a {@link List} of {@link LiveNotification} instances that belong 
     * to the parent user and are pending deliver.
     */
    List<LiveNotification> getPendingNotificationsForPerson(final long personId);
    
    List<LiveNotification> getPendingNotificationsForDeviceId(final long deviceId);

    /**
     * Get a list of all associated notifications for a user.
     *
     * @param user the user to whom the desired notifications belong to.
     * @return a list of all notifications for a user.
     */
    List<LiveNotification> getAllNotificationsForPerson(final Person user);

    List<LiveNotification> getAllLiveNotificationsForSourceNotification(SourceNotification sourceNotification);

    /**
     * Continuation page of all incidents notifications {@link LiveNotification} (order by pas_liveNotification.notificationId)
     *
     *
     * @param offset offset to fetch the next record from.
     * @param max page size
     * @param sort sort results by
     * @param ownerId The owning recipient ID for sending notifications to the continuation
     * @return a continuation page with incident records and the continuationId for the next offset.
     */
    LiveNotificationPage getPageOfActiveLiveNotifications(final int offset,
            final int max, final String sort, final long ownerId);
    
    /**
     * Get a partial page of notifications based off our filter criteria.
     * 
     * @param filter the incidentFilter defining the search criteria we are looking for.
     * @param sort a sort field to order the list with.
     * @return a {@link List} of pending {@link LiveNotification} instances for the
     * specified incident {@link Event} that match the filter criteria.
     */
    LiveNotificationPage getPageOfLiveNotifications(
            LiveNotificationsSearch filter, String sort);

    List<LiveNotification> getAllLiveNotifications(List<Long> orderId);
    List<LiveNotification> getAllLiveNotificationsForReadOnly(List<Long> orderId);
    
    /**
     * Change voice notifications for person to queue ready state, allowing them to be
     * processed.
     * @param userId The user to update 
     */
    void resetVoiceServiceableNotificationsStateForPerson(long userId);
    
    void updateLiveNotification(LiveNotification note);

    int getSendCount(DateRange dateRange, Long userId);

    int getSendCount(String domain, DateRange dateRange);

    SendCountByProtocol[] getSendCountByProtocol(SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder, DateRange dateRange, Long userId);

    SendCountByProtocol[] getSendCountByProtocol(String domain, SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder, DateRange dateRange);

    SendCountByProtocol[] getSendCountByProtocol(String domain, String senderName, SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder, DateRange dateRange);

    SendCountBySubscription[] getSendCountBySubscription(String domain, SendCountBySubscription.SortType sortType, SendCountBySubscription.SortOrder sortOrder, DateRange dateRange);

    int getReplyCount(DateRange dateRange, Long userId);

    int getReplyCount(String domain, DateRange dateRange);

    ReplyCountByProtocol[] getReplyCountByProtocol(ReplyCountByProtocol.SortType sortType, ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange, Long userId);

    ReplyCountByProtocol[] getReplyCountByProtocol(String domain, ReplyCountByProtocol.SortType sortType, ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange);


    void resetNotificationDispatch(List<Long> pendingIds);
    
    int forceResetNotificationDispatch(List<Long> stuckIds);

    List<LiveNotification> queryExpiredDispatchingNotifications(long nodeId);

    LiveNotificationPage getPageOfTotalLiveNotification(final int offset,
            final int max, final String sort);

    OrganizationDAO getOrganizationDAO();

    void setOrganizationDAO(final OrganizationDAO organizationDAO);

    interface LiveNotificationPage {
        List<LiveNotification> getLiveNotifications();
        List<TotalLiveNotificationReportRow> getTotalLiveNotifications();
        void setLiveNotifications(List<LiveNotification> notes);
        void setTotalLiveNotifications(List<TotalLiveNotificationReportRow> totalNotes);
        int getNumberOfPages();
        void setNumberOfPages(int numberOfPages);
        int getTotal();
        void setTotal(int total);
        int getNextPageNumber();
        void setNextPageNumber(int nextPageNumber);
    }

    String resetExpiredDispatchingNotifications(long nodeId);

    void setNotificationsToServiceable(List<Long> toModify);

    void setNotificationsToQueryProvider(List<Long> toModify);
    
    List<Long> dispatchNotifications(MessageProtocol protocolId, LiveNotificationState state);


}
