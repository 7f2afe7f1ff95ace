/*
 * Links a scenario to one recipient by numeric id. The object's identity comes from the uuid base
 * class, not from the recipient id.
 */
package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A recipient (by recipient id) a scenario notifies.
 */
public class RebScenarioRecipient extends AbstractModelWithUuid {

    private static final long serialVersionUID = 7203493146637418434L;

    private long recipientId;

    /**
     * Leaves recipientId at 0, the primitive default, until setRecipientId is called.
     */
    public RebScenarioRecipient() {
        // for GWT
    }

    public RebScenarioRecipient(long recipientId) {
        this.recipientId = recipientId;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    @Override
    public String toString() {
        // Calls getUuid, which creates a uuid on first use, so printing a new object fixes its
        // identity.
        return "RebScenarioRecipient{id=" + getUuid() + ", recipientId=" + recipientId + "}";
    }
}
