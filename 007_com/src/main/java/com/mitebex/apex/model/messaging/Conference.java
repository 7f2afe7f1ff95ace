/*
 * Holds one conference bridge as plain properties. Each new object gets a random UUID string and
 * starts as a WAITING conference of the QUABELOR_BRIDGE type. The database id, bridge number,
 * conference sid and times stay unset until they are filled in.
 */
package com.mitebex.apex.model.messaging;

import java.util.Date;
import java.util.UUID;

/**
 * A conference bridge opened for an event: the bridge number callers dial, the id the voice
 * service gives the conference, its status and when it started and ended.
 */
public class Conference {

    private long id;
    /**
     * Made at construction, so every instance first gets a fresh random value, even one that is
     * about to be filled from stored data; setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();
    private String bridgeNumber;
    private String conferenceSid;
    /**
     * Every new conference starts with this bridge type until setBridgeType changes it.
     */
    private ConferenceBridgeType bridgeType = ConferenceBridgeType.QUABELOR_BRIDGE;
    private ConferenceStatus status = ConferenceStatus.WAITING;
    /**
     * Both times stay null until set; nothing here keeps the end time after the start time.
     */
    private Date startTime;
    private Date endTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBridgeNumber() {
        return bridgeNumber;
    }

    public void setBridgeNumber(String bridgeNumber) {
        this.bridgeNumber = bridgeNumber;
    }

    public String getConferenceSid() {
        return conferenceSid;
    }

    public void setConferenceSid(String conferenceSid) {
        this.conferenceSid = conferenceSid;
    }

    public ConferenceBridgeType getBridgeType() {
        return bridgeType;
    }

    public void setBridgeType(ConferenceBridgeType bridgeType) {
        this.bridgeType = bridgeType;
    }

    public ConferenceStatus getStatus() {
        return status;
    }

    public void setStatus(ConferenceStatus status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
