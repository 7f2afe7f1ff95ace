/*
 * Holds a dashboard's owner id, name and description, with uuid identity from the base class.
 * Nothing here enforces the unique-name rule stated above or checks the owner. ownerId is a
 * primitive long, so an unset owner reads as 0.
 */
package com.quabelor.reb.server.dashboard;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A dashboard a person owns and may share with other persons and roles; its name is unique among
 * the owner's dashboards.
 */
public class Dashboard extends AbstractModelWithUuid {

    private static final long serialVersionUID = 6052880420926131727L;

    private long ownerId;
    private String name;
    private String description;

    public Dashboard() {
        super();
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
