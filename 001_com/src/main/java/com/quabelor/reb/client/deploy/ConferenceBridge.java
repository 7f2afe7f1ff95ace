/*
 * Holds the details of one conference bridge: its type, id, dial-in numbers, start time and
 * descriptive text. Apart from plain accessors, its identity rests on the conference id alone,
 * compared without regard to case, so a bridge with no id equals only itself. The class is
 * Serializable, so its fields make up its serialized form.
 */
package com.quabelor.reb.client.deploy;

import com.mitebex.apex.model.messaging.ConferenceBridgeType;

import java.io.Serializable;
import java.util.Date;

public class ConferenceBridge implements Serializable {

    /**
     * An explicit value keeps the serialization stream id from being computed from the class
     * shape.
     */
    private static final long serialVersionUID = 5705823055008103411L;

    private ConferenceBridgeType type;
    private String               conferenceId;
    private String               bridgeNumber = null;
    private String               formattedBridgeStartTime;
    private String               initiatorName;
    private String               name;
    private String               description;

    /**
     * Set separately from formattedBridgeStartTime; nothing in this class keeps the two in step.
     */
    private Date                 bridgeStartTime;

    private String               tollNumber;
    private String               tollFreeNumber;
    private boolean              staticBridge;

    /**
     * A new bridge has no id and is an QUABELOR_BRIDGE until set otherwise.
     */
    public ConferenceBridge() {
        this.conferenceId = null;
        this.type =  ConferenceBridgeType.QUABELOR_BRIDGE;//Default
    }

    public void setStaticBridge(boolean staticBridge) {
        this.staticBridge = staticBridge;
    }

    public boolean isStaticBridge() {
        return staticBridge;
    }

    public ConferenceBridgeType getType() {
        return type;
    }

    public void setType(ConferenceBridgeType type) {
        this.type = type;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getBridgeNumber() {
        return bridgeNumber;
    }

    public void setBridgeNumber(String bridgeNumber) {
        this.bridgeNumber = bridgeNumber;
    }

    public String getFormattedBridgeStartTime() {
        return formattedBridgeStartTime;
    }

    public void setFormattedBridgeStartTime(String formattedBridgeStartTime) {
        this.formattedBridgeStartTime = formattedBridgeStartTime;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public Date getBridgeStartTime() {
        return bridgeStartTime;
    }

    public void setBridgeStartTime(Date bridgeStartTime) {
        this.bridgeStartTime = bridgeStartTime;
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

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        boolean isEqual = false;
        if(obj instanceof ConferenceBridge) {
            ConferenceBridge otherBridge = (ConferenceBridge) obj;
            // Both ids must be present; two distinct bridges without ids are never equal even if
            // every other field matches, and type, numbers, names and times are ignored.
            if(this.conferenceId != null && otherBridge.getConferenceId() != null) {
                isEqual = this.conferenceId.equalsIgnoreCase(otherBridge.getConferenceId());
            } else {
                isEqual = false;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // With no id, the identity hash matches the identity-only equality above. Setting the id
        // later changes the hash, so assign it before the bridge goes into a hash set or map.
        if(this.conferenceId == null){
            return System.identityHashCode(this);
        }
        // Lowercasing keeps the hash in line with equalsIgnoreCase, so "AB12" and "ab12" hash
        // alike.
        return this.conferenceId.toLowerCase().hashCode();
    }

    public String getTollNumber() {
        return tollNumber;
    }

    public void setTollNumber(String tollNumber) {
        this.tollNumber = tollNumber;
    }

    public String getTollFreeNumber() {
        return tollFreeNumber;
    }

    public void setTollFreeNumber(String tollFreeNumber) {
        this.tollFreeNumber = tollFreeNumber;
    }
}
