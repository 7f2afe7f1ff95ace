/*
 * Carries response statistics as three separate lists: response texts, counts and contribution
 * strings. The constructor copies each collection into a LinkedList, the setters store references
 * as given, and the getters return an empty list for any list that was never set. Nothing here
 * checks that the three lists have equal lengths.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class EventResponseStatsDTO implements Serializable {

    private List<String> responses;
    private List<Long> counts;
    private List<String> contribution;

    public EventResponseStatsDTO() {
        super();
    }

    public EventResponseStatsDTO(Collection<String> responses, Collection<Long> counts, Collection<String> contribution) {
        super();
        // Each argument must be non-null, since the LinkedList copy constructor throws
        // NullPointerException on null.
        this.responses = new LinkedList<String>(responses);
        this.counts = new LinkedList<Long>(counts);
        this.contribution = new LinkedList<String>(contribution);
    }

    public String toString() {
        // Reads the fields directly, so unset lists print as "null" even though the getters return
        // empty lists.
        return responses + " " + counts + " " + contribution;
    }


    public List<String> getContribution() {
        // The empty list is created anew on each call and isn't stored, so adding to it changes
        // nothing here.
        return this.contribution == null ? new ArrayList<String>() : this.contribution;
    }

    public void setContribution(List<String> contribution) {
        // Stored without copying.
        this.contribution = contribution;
    }

    public List<String> getResponses() {
        return responses == null ? new ArrayList<String>() : responses;
    }

    public void setResponses(List<String> responses) {
        this.responses = responses;
    }

    public List<Long> getCounts() {
        return this.counts == null ? new ArrayList<Long>() : this.counts;
    }

    public void setCounts(List<Long> counts) {
        this.counts = counts;
    }
}
