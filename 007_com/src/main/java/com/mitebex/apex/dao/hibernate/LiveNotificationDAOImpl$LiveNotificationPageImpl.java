/*
 * Mutable holder for one page of live notification results, filled through its setters. It carries
 * the notifications, the page count, the total, the next page position and report rows. Its list
 * getters never return null.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LiveNotificationDAO$LiveNotificationPage;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.reports.TotalLiveNotificationReportRow;

import java.util.ArrayList;
import java.util.List;

public class LiveNotificationDAOImpl$LiveNotificationPageImpl implements LiveNotificationDAO$LiveNotificationPage {
   private int nextRecordNumber;
   private int numberOfPages;
   private int total;
   private List<LiveNotification> liveNotifications;
   private List<TotalLiveNotificationReportRow> totalLiveNotifications;
   final LiveNotificationDAOImpl dao;

   public LiveNotificationDAOImpl$LiveNotificationPageImpl(LiveNotificationDAOImpl dao) {
      this.dao = dao;
   }

   @Override
   public List<LiveNotification> getLiveNotifications() {
      // The list is created lazily, so callers get an empty list before anything is set, and later
      // appends go into this same instance.
      if(this.liveNotifications == null) {
         this.liveNotifications = new ArrayList();
      }

      return this.liveNotifications;
   }

   @Override
   public void setLiveNotifications(List<LiveNotification> liveNotifications) {
      // Appends rather than replaces, so calling it twice accumulates both lists. A null argument
      // makes addAll throw.
      this.getLiveNotifications().addAll(liveNotifications);
   }

   @Override
   public int getNumberOfPages() {
      return this.numberOfPages;
   }

   @Override
   public void setNumberOfPages(int numberOfPages) {
      this.numberOfPages = numberOfPages;
   }

   @Override
   public int getTotal() {
      return this.total;
   }

   @Override
   public void setTotal(int total) {
      this.total = total;
   }

   @Override
   public int getNextPageNumber() {
      // Negative values are mapped to 0 on read as well as on write.
      return this.nextRecordNumber < 0?0:this.nextRecordNumber;
   }

   @Override
   public void setNextPageNumber(int nextRecordNumber) {
      // Values from 0 upward are kept as given. For example, 5 stays 5, while -1 or any other
      // negative value is stored as 0.
      boolean useNextRecordNumber = nextRecordNumber > -1;
      if(useNextRecordNumber) {
         this.nextRecordNumber = nextRecordNumber;
      } else {
         this.nextRecordNumber = 0;
      }
   }

   @Override
   public void setTotalLiveNotifications(List<TotalLiveNotificationReportRow> totalLiveNotifications) {
      this.totalLiveNotifications = totalLiveNotifications;
   }

   @Override
   public List<TotalLiveNotificationReportRow> getTotalLiveNotifications() {
      // When nothing has been set, a new empty list is returned on each call, so anything a caller
      // adds to it is not kept.
      return this.totalLiveNotifications == null?new ArrayList<TotalLiveNotificationReportRow>():this.totalLiveNotifications;
   }
}
