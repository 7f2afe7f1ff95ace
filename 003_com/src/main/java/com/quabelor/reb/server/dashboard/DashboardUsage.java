/*
 * Combines a dashboard with one person's use of it, and copies the dashboard's name and
 * description into its own fields for report rows. The three constructors chain: each calls the
 * shorter one first, then adds or overwrites fields.
 */
package com.quabelor.reb.server.dashboard;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.Date;

/**
 * How a person uses a dashboard: when the person last opened it and whether it is one of the
 * person's favorites. The report rows also carry the dashboard's name and description.
 */
public class DashboardUsage extends AbstractModelWithUuid {

    private static final long serialVersionUID = -2870127393718545613L;

    private Dashboard dashboard;
    private long personId;
    private Date lastAccessDate;
    private boolean isFavorite;
    private String name;
    private String description;

    public DashboardUsage() {
        super();
    }

    /**
     * A row for a dashboard without per-person data yet.
     */
    public DashboardUsage(Dashboard dashboard) {
        this.dashboard = dashboard;
        // Copied once at construction, so later changes to the dashboard, or a call to
        // setDashboard, do not update name and description. A null dashboard leaves both null.
        this.name = dashboard == null ? null : dashboard.getName();
        this.description = dashboard == null ? null : dashboard.getDescription();
    }

    public DashboardUsage(Dashboard dashboard, long personId, Date lastAccessDate, boolean isFavorite) {
        // Runs the single-argument constructor first, so name and description already hold the
        // dashboard's values.
        this(dashboard);
        this.personId = personId;
        this.lastAccessDate = lastAccessDate;
        this.isFavorite = isFavorite;
    }

    public DashboardUsage(Dashboard dashboard, long personId, Date lastAccessDate, boolean isFavorite, String name, String description) {
        // The explicit name and description overwrite the copies taken from the dashboard, even
        // when they are null.
        this(dashboard, personId, lastAccessDate, isFavorite);
        this.name = name;
        this.description = description;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Name and description have no setters; only a constructor can set them.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
