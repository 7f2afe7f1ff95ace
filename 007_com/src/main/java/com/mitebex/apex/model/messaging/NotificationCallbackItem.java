/*
 * A JSON-mapped bean with a no-argument constructor and accessor pairs for the callback URL and
 * the status filter.
 */
package com.mitebex.apex.model.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A callback of a B2C event: the URL the status of its notifications is posted to, and the
 * statuses that are posted (all statuses when the list is empty). Stored as JSON with the event.
 */
public class NotificationCallbackItem {

    private String url;
    /**
     * Starts empty rather than null; setStatuses stores whatever list it is given, null included,
     * and getStatuses returns the live list, not a copy.
     */
    private List<String> statuses = new ArrayList<String>();

    public NotificationCallbackItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }
}
