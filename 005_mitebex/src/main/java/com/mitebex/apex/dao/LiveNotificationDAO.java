/*
 * Declares storage, reporting and dispatch for live notifications. Reads fetch single
 * notifications, pending ones per person or device, or all tied to a SourceNotification, and paged
 * reads return the nested LiveNotificationPage. Report methods count sends and replies over a
 * DateRange and return arrays grouped by protocol or subscription. The work-model methods act on
 * notifications by id, and an OrganizationDAO is injected through a setter and read back through a
 * getter.
 */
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
 * LiveNotificationDAO.java
 *
 * <p/>
 * DAO for LiveNotification
 */
public interface LiveNotificationDAO {

  public LiveNotification getNotification(final long id);

  public void saveOrUpdateNotification(final LiveNotification notification);

  /**
   * Returns QualifiedNotification rather than LiveNotification for notifications older than the
   * given date.
   */
  public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(final Date pastDate);

  public List<LiveNotification> getPendingNotificationsForPerson(final long personId);

  public List<LiveNotification> getPendingNotificationsForDeviceId(final long deviceId);

  public List<LiveNotification> getAllNotificationsForPerson(final Person person);

  public List<LiveNotification> getAllLiveNotificationsForSourceNotification(final SourceNotification sourceNotification);

  /**
   * The caller passes the totalSelect string and a calendar id along with the page number and
   * size.
   */
  public LiveNotificationPage getPageOfActiveLiveNotifications(final int pageNumber,
      final int pageSize, final String totalSelect, final long calendarId);

  /**
   * Page, sort and criteria settings all come from the LiveNotificationsSearch object rather than
   * separate parameters.
   */
  public LiveNotificationPage getPageOfLiveNotifications(final LiveNotificationsSearch liveSearch,
      final String totalSelect);

  public List<LiveNotification> getAllLiveNotifications(final List<Long> ids);

  /**
   * Same id-list lookup as getAllLiveNotifications, in a separate read-only variant.
   */
  public List<LiveNotification> getAllLiveNotificationsForReadOnly(final List<Long> ids);

  public void resetVoiceServiceableNotificationsStateForPerson(final long personId);

  public void updateLiveNotification(final LiveNotification notification);

  /**
   * Two overloads count sends: this one by an optional boxed calendar id, the other by sender
   * type.
   */
  public int getSendCount(final DateRange dateRange, final Long calendarsId);

  public int getSendCount(final String sennderType, final DateRange dateRange);

  /**
   * Three overloads group sends by protocol: by calendar id, by domain type name, or by calendar
   * name and domain type together.
   */
  public SendCountByProtocol[] getSendCountByProtocol(final SendCountByProtocol.SortType sort_by,
      final SendCountByProtocol.SortOrder order, final DateRange dateRange,
      final Long calendarsId);

  public SendCountByProtocol[] getSendCountByProtocol(final String domainTypeName,
      final SendCountByProtocol.SortType sort_by,final SendCountByProtocol.SortOrder order,
      final DateRange dateRange);

  public SendCountByProtocol[] getSendCountByProtocol(final String calendarsName,
      final String domainType, final SendCountByProtocol.SortType sortBy,
      final SendCountByProtocol.SortOrder order, final DateRange dateRange);

  public SendCountBySubscription[] getSendCountBySubscription(final String domainName,
      final SendCountBySubscription.SortType sortBy, final SendCountBySubscription.SortOrder order,
      final DateRange dateRange);

  /**
   * Reply counts follow the same split as send counts, by calendar id or by domain type.
   */
  public int getReplyCount(final DateRange dateRange, final Long calendarsId);

  public int getReplyCount(final String domainType, final DateRange dateRange);

  public ReplyCountByProtocol[] getReplyCountByProtocol(
      final ReplyCountByProtocol.SortType sortBy, final ReplyCountByProtocol.SortOrder order,
      final DateRange dateRange, final Long calendarsId);

  public ReplyCountByProtocol[] getReplyCountByProtocol(final String domainType,
      final ReplyCountByProtocol.SortType sort_by, final ReplyCountByProtocol.SortOrder order,
      final DateRange dateRange);

  //work model
  public void setNotificationsToServiceable(final List<Long> notificationIds);

  public void setNotificationsToQueryProvider(final List<Long> notificationIds);

  /**
   * Takes a requested protocol and state and returns notification ids, which the two reset methods
   * take back as input.
   */
  public List<Long> dispatchNotifications(final MessageProtocol requestedProtocol,
      final LiveNotificationState requestedState);

  public void resetNotificationDispatch(final List<Long> liveNotificationIds);

  /**
   * Unlike resetNotificationDispatch, the forced variant returns an int.
   */
  public int forceResetNotificationDispatch(final List<Long> liveNotificationIds);

  /**
   * Takes a cutoff in milliseconds and returns notifications; resetExpiredDispatchingNotifications
   * takes the same cutoff but returns a String.
   */
  public List<LiveNotification> queryExpiredDispatchingNotifications(final long timeoutCutoffMillis);

  //report methods
  public LiveNotificationPage getPageOfTotalLiveNotification(final int pageNumber,
      final int pageSize, final String totalSelect);


  public void setOrganizationDAO(final OrganizationDAO organizationDAO);

  public OrganizationDAO getOrganizationDAO();

  public String resetExpiredDispatchingNotifications(long timeoutCutoffMillis);

  /**
   * Carries either live notifications or total report rows, plus the page count, the overall total
   * and the next page number.
   */
  public static interface LiveNotificationPage {

    public abstract List<LiveNotification> getLiveNotifications();
    
    public abstract List<TotalLiveNotificationReportRow> getTotalLiveNotifications();

    public abstract void setLiveNotifications(final List<LiveNotification> liveNotifications);
    
    public abstract void setTotalLiveNotifications(final List<TotalLiveNotificationReportRow> totalLiveNotifications);


    public abstract int getNumberOfPages();

    public abstract void setNumberOfPages(final int numberOfPages);

    public abstract int getTotal();

    public abstract void setTotal(final int total);

    public abstract int getNextPageNumber();

    public abstract void setNextPageNumber(final int nextPageNumber);

  }

}
