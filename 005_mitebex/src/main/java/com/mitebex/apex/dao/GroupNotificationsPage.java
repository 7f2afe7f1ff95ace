/*
 * Holds one page of group notifications with the total page count and the total number of alerts,
 * through three getter and setter pairs.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.notifications.group.GroupNotification;

import java.util.List;

public interface GroupNotificationsPage {

  public List<GroupNotification> getAlerts();

  public void setAlerts(final List<GroupNotification> alerts);

  public int getNumberOfPages();

  public void setNumberOfPages(final int numberOfPages);

  public int getNumberOfAlerts();

  public void setNumberOfAlerts(final int numberOfAlerts);

}
