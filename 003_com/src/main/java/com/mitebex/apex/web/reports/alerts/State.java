/*
 * Holds a display state for a notification's delivery status together with its weight; both are
 * set once in the constructor and only read after that.
 */
package com.mitebex.apex.web.reports.alerts;

/**
 * The state shown for a delivery status of a notification, with the weight that decides which
 * of several delivery statuses of one notification is reported: the highest weight wins.
 */
public class State {
    String state;
    int weight;

    public State(String state, int weight) {
        this.state = state;
        this.weight = weight;
    }

    public String getState() {
        return state;
    }

    public int getWeight() {
        return weight;
    }
}
