/*
 * Holds one page of scheduled messages with the page count, the total message count and a list of
 * event templates, each exposed through a getter and setter pair.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import java.util.List;

public interface ScheduledMessagesPage {

    List<ScheduledMessage> getScheduledMessages();

    void setScheduledMessages(List<ScheduledMessage> scheduledMessages);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getNumberOfScheduledMessages();

    void setNumberOfScheduledMessages(int totalScheduledMessages);

    List<EventTemplate> getEventTemplates();

    void setEventTemplates(List<EventTemplate> eventTemplates);
}
