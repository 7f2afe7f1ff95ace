/*
 * Holds one page of person notifications, with the page count and the total number of alerts, each
 * reached through a getter and setter pair.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.util.List;

public interface PersonNotificationsPage {
    public List<PersonNotification> getAlerts();
    
    public void setAlerts(List<PersonNotification> alerts);
    
    public int getNumberOfPages();
    
    public void setNumberOfPages(int numberOfPages);
    
    public int getNumberOfAlerts();
    
    public void setNumberOfAlerts(int numberOfAlerts);
}
