/*
 * Immutable carrier of one unreachable host's URL, passed to
 * ESClientEventListener.onESConnectionFailure.
 */
package com.mitebex.apex.dao.nosql.esclient;

/**
 * Tells that the host with the given URL could not be reached.
 */
public class ESConnectionFailureEvent {

    private final String serverURL;

    public ESConnectionFailureEvent(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getServerURL() {
        return serverURL;
    }
}
