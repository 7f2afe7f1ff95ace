/*
 * Plain serializable bean for one registry entry, filled and read through its getters and setters;
 * no setter checks or converts its value, so rules such as unique client ids or service names are
 * not kept here.
 */
package com.mitebex.apex.model.b2c;

import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.io.Serializable;

/**
 * An entry of the registry of the consumer notification service (CNS): a client of an
 * organization, the service name it uses, its API key and the id its use is billed under. Entries
 * are listed in the order of their position; a negative position means none has been assigned.
 */
public class CnsRegistry implements Serializable {

    /**
     * Fixed value, so deserialization accepts stored or sent copies as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3306425145927316312L;

    /**
     * Key of the entry; CnsRegistryDAO.delete removes entries by these uuids.
     */
    private GwtFriendlyUuid uuid;
    private Organization organization;
    private String clientId;
    private String serviceName;
    private String apiKey;
    private String billingId;
    /**
     * A new entry counts as unpositioned until setPosition stores a value of 0 or more.
     */
    private int position = -1;

    public GwtFriendlyUuid getUuid() {
        return uuid;
    }

    public void setUuid(GwtFriendlyUuid uuid) {
        this.uuid = uuid;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String billingId) {
        this.billingId = billingId;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Any int is stored as given; a negative value marks the entry as unpositioned again.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
