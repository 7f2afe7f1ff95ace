/*
 * Hands out a fresh ESHttpClient on each call, seeded with the current host list, and keeps that
 * list up to date. Each client reports connection failures back here. A failed host moves to a
 * side list until the live list empties, at which point every host is restored. After each client
 * is built the list rotates, so the next client starts at a different host.
 */
package com.mitebex.apex.dao.nosql.esclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;

/**
 * ESClientFactory represents the factory responsible for constructing the
 * ESClient.
 */
public class ESClientFactory implements ESClientEventListener {
    private List<String> hostsUrls = new ArrayList<String>();
    /**
     * Holds hosts removed after a connection failure; it is emptied by refreshHostUrls or when
     * every live host has failed.
     */
    private List<String> deathThrone = new ArrayList<String>();

    public synchronized ESClient getESClient() {
        ESHttpClient client = new ESHttpClient();
        client.setHostUrls(hostsUrls);

        HttpClient httpclient = new HttpClient();
        client.setHttpClient(httpclient);
        client.registerEventListener(this);

        // Rotation happens after the client has copied the list. With [a, b, c], this client tries
        // a first and the next client tries b first.
        cycleUrls();

        return client;
    }

    public void setHostUrls(List<String> urls) {
        this.hostsUrls.addAll(urls);
    }

    public synchronized void cycleUrls() {
        if (hostsUrls.size() > 1) {
            String first = hostsUrls.remove(0);
            hostsUrls.add(first);
        }
    }

    public synchronized void refreshHostUrls(List<String> urls) {
        deathThrone.clear();

        // Equal-size input holding the same URLs leaves the current, possibly rotated, order
        // untouched; any other input replaces the list.
        if (hostsUrls.size() == urls.size()) {
            Set<String> newUrls = new HashSet<String>();
            newUrls.addAll(urls);

            Set<Object> oldUrls = new HashSet<Object>();
            oldUrls.addAll(hostsUrls);

            if (!newUrls.equals(oldUrls)) {
                hostsUrls.clear();
                hostsUrls.addAll(urls);
            }
        } else {
            hostsUrls.clear();
            hostsUrls.addAll(urls);
        }
    }

    @Override
    public synchronized void onESConnectionFailure(ESConnectionFailureEvent event) {
        if (hostsUrls.size() >= 1) {
            hostsUrls.remove(event.getServerURL());
            deathThrone.add(event.getServerURL());
        }

        // Once the last live host fails, all failed hosts move back so the next client has hosts
        // to try again.
        if (hostsUrls.size() == 0) {
            hostsUrls.addAll(deathThrone);
            deathThrone.clear();
        }
    }

    List<String> getHostsUrls() {
        return this.hostsUrls;
    }

    List<String> getDeathThrone() {
        return this.deathThrone;
    }
}
