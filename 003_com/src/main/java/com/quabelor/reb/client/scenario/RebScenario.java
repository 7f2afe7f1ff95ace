/*
 * Models a scenario with a name, a description, an owner, a message panel id and sets of property
 * values and recipients, and it keeps a short display order. The order starts at -1 and is read
 * and written through two accessor pairs that share one field. getScenarioPropertyValue searches
 * the property value set for a given property id.
 */
package com.quabelor.reb.client.scenario;

import com.quabelor.reb.client.panel.HasOrder;
import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.Set;

public class RebScenario extends AbstractModelWithUuid implements HasOrder {
    private static final long serialVersionUID = -7964337046344112149L;

    public static final String NAME_FIELD_ID = "panelNameId";
    public static final String DESCRIPTION_FIELD_ID = "panelDescriptionId";
    /**
     * The setters in this class do not check these limits, so callers must apply them.
     */
    public static final int NAME_MAX_CHARS = 100;
    public static final int DESCRIPTION_MAX_CHARS = 2000;

    private long messagePanelId;
    private String name;
    private String description;

    /**
     * Uses the static constant declared below; static fields are set before any instance is built,
     * so each new scenario starts with order -1.
     */
    private short order = UNINITIALIZED_ORDER;

    private long ownerId;
    /**
     * Null until setPropertyValues is called, and getScenarioPropertyValue iterates it directly,
     * so it must be set before that call.
     */
    private Set<RebScenarioPropertyValue> propertyValues;
    private Set<RebScenarioRecipient> recipients;

    private static final short UNINITIALIZED_ORDER = -1;

    public long getMessagePanelId() {
        return messagePanelId;
    }

    public void setMessagePanelId(long messagePanelId) {
        this.messagePanelId = messagePanelId;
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
    
    public short getOrder() {
        return order;
    }

    public void setOrder(short order) {
        this.order = order;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public Set<RebScenarioPropertyValue> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Set<RebScenarioPropertyValue> propertyValues) {
        this.propertyValues = propertyValues;
    }

    public Set<RebScenarioRecipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(Set<RebScenarioRecipient> recipients) {
        this.recipients = recipients;
    }

    /**
     * Reads and writes the same field as getOrder and setOrder, so the two pairs always agree.
     */
    @Override
    public short getOrderforDAO() {
        return order;
    }

    @Override
    public void setOrderForDAO(short order) {
        this.order = order;
    }
    
    /**
     * Returns the first value in the set's iteration order whose property id equals the argument,
     * or null if none matches. For example, with values for property ids 3 and 7, asking for 5
     * checks both and returns null.
     */
    public RebScenarioPropertyValue getScenarioPropertyValue(long propertyId) {
        
        for (RebScenarioPropertyValue value : getPropertyValues()) {
            if (value.getPropertyId() == propertyId) {
                return value;
            }
        }
        return null;
    }   
}
