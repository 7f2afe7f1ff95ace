/*
 * Subclasses set hostUrls, call initial() once, then get clients through getESClient(), which asks
 * the factory built in initial().
 */
package com.mitebex.apex.dao.nosql;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.nosql.esclient.ESClient;
import com.mitebex.apex.dao.nosql.esclient.ESClientFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DAOs that keep their data in ElasticSearch. It holds the factory of the clients,
 * set up by {@link #initial()} with the configured host URLs.
 */
public abstract class ESDAOTemplate extends TelviRoObject {

    /** URLs of the ElasticSearch hosts, for example http://localhost:9200. */
    private List<String> hostUrls = new ArrayList<String>();

    /**
     * Null until initial() runs, so calling getESClient() before that fails with a
     * NullPointerException.
     */
    private ESClientFactory factory;

    /**
     * Creates the client factory for the configured hosts. Called once the properties are set.
     */
    public void initial() {
        // initial() reads hostUrls when it runs, so set them before calling it.
        ESClientFactory clientFactory = new ESClientFactory();
        clientFactory.setHostUrls(getHostUrls());
        this.factory = clientFactory;
    }

    /**
     * @return a client for the next request
     */
    protected ESClient getESClient() {
        return getFactory().getESClient();
    }

    protected ESClientFactory getFactory() {
        return factory;
    }

    public List<String> getHostUrls() {
        return hostUrls;
    }

    public void setHostUrls(List<String> hostUrls) {
        // Replaces the whole list rather than adding to it.
        this.hostUrls = hostUrls;
    }
}
