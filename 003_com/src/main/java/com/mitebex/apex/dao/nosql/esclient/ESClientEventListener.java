package com.mitebex.apex.dao.nosql.esclient;

/**
 * Listener for the events of an ElasticSearch client.
 */
public interface ESClientEventListener {

    /**
     * Called when a host could not be reached.
     */
    void onESConnectionFailure(ESConnectionFailureEvent event);
}
