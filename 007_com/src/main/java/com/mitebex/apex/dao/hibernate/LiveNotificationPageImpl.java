/*
 * Carries one page of live notification results, its paging counters and aggregate report rows
 * behind the LiveNotificationPage interface, with a DAO reference fixed at construction.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LiveNotificationDAO.LiveNotificationPage;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.reports.TotalLiveNotificationReportRow;

import java.util.ArrayList;
import java.util.List;

public class LiveNotificationPageImpl implements LiveNotificationPage{

	private List<LiveNotification> liveNotifications;
	private List<TotalLiveNotificationReportRow> totalLiveNotifications;

	private int numberOfPages;
	private int total;
	private int nextRecordNumber;

	public LiveNotificationPageImpl(LiveNotificationDAOImpl liveNotificationDAO) {
		super();
		this.liveNotificationDAO = liveNotificationDAO;
	}

	@Override
	public List<LiveNotification> getLiveNotifications() {
        if (liveNotifications == null) {
            liveNotifications = new ArrayList<LiveNotification>();
        }
        return liveNotifications;
    }

	@Override
	public void setLiveNotifications(List<LiveNotification> notifications) {
		// Appends rather than replaces, so calling this twice with three items each leaves six; a
		// null argument throws from addAll.
		this.getLiveNotifications().addAll(notifications);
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
	public int getTotal() {
		return total;
	}

	@Override
	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public int getNextPageNumber() {
		if (nextRecordNumber < 0) {
			return 0;
		}
		return nextRecordNumber;
	}

	@Override
	public void setNextPageNumber(int nextRecordNumber) {
		// Any negative input, such as -1, is stored as 0, so the getter never returns a negative
		// number.
		if (nextRecordNumber > -1) {
			this.nextRecordNumber = nextRecordNumber;
		} else {
			this.nextRecordNumber = 0;
		}

	}

	@Override
	public void setTotalLiveNotifications(
			List<TotalLiveNotificationReportRow> totalLiveNot) {
		// Stores the caller's list as given, so later changes to it show through this page; null
		// is accepted.
		this.totalLiveNotifications = totalLiveNot;
	}

	@Override
	public List<TotalLiveNotificationReportRow> getTotalLiveNotifications() {
		if(totalLiveNotifications == null) {
			// While unset, each call returns a new empty list, so items added to it are not kept.
			return new ArrayList<TotalLiveNotificationReportRow>();
		}
		return totalLiveNotifications;
	}

	final LiveNotificationDAOImpl liveNotificationDAO;

}
