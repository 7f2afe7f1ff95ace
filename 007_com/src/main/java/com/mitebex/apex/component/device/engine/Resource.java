/*
 * Keeps a thread-synchronized map of settings for one engine resource, identified by a string id
 * that defaults to a fresh java.rmi UID. Callers add, read, test and remove settings by key; two
 * resources count as equal when their ids match ignoring case. Put, get and remove take the object
 * lock and also go through Properties (a Hashtable), so a null key or value throws
 * NullPointerException.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.rmi.server.UID;
import java.util.Properties;

public class Resource extends TelviRoObject {

    private final Properties params = new Properties();
    private String resourceId;

    {
        // Each instance gets its own new UID string at construction; setResourceId can replace it
        // later.
        this.resourceId = new UID().toString();
    }

    public synchronized Object addSetting(Object key, Object value) {
        return getParams().put(key, value);
    }

    public synchronized Object getSetting(Object key) {
        return getParams().get(key);
    }

    public synchronized boolean containsKey(Object key) {
        return getParams().containsKey(key);
    }

    public boolean containsValue(Object value) {
        return getParams().containsValue(value);
    }

    /**
     * Returns false both when the key is absent and when the stored value differs; the value is
     * compared with the stored value's equals.
     */
    public boolean contains(Object key, Object value) {

        Object v = getParams().get(key);

        if (v != null && v.equals(value)) {

            return true;
        }
        return false;
    }

    public synchronized Object removeSetting(Object key) {
        return getParams().remove(key);
    }

    /**
     * Overloads equals with a Resource parameter; throws NullPointerException if the argument or
     * this id is null.
     */
    public boolean equals(Resource resource) {

        return this.getResourceId().equalsIgnoreCase(resource.getResourceId());
    }

    private Properties getParams() {
        return params;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
