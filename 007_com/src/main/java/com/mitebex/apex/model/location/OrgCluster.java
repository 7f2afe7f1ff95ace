/*
 * Links one organization to one cluster as a database row with its own id. The equates are the
 * organization and the cluster only, so the id plays no part, and two links of the same pair give
 * equal equates.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * The assignment of an organization to a cluster of nodes.
 */
public class OrgCluster extends TelviRoObject {

    private long id;
    private Organization organization;
    private Cluster cluster;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return this.organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Cluster getCluster() {
        return this.cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getOrganization(), getCluster()});
    }
}
