/*
 * Holds the state of one call in a conference as a plain bean with no logic of its own, so every
 * field is written and read only through its accessor pair. The participant points back to its
 * Conference, and the call is tied to an owner through personId or memberId.
 */
package com.mitebex.apex.model.messaging;

import java.util.Date;

/**
 * A call taking part in a conference: the call id given by the voice service, the person or team
 * member it belongs to, when it joined and left, whether it is muted or speaking, and whether an
 * extension of the call is in progress.
 */
public class ConferenceParticipant {

    /**
     * Primitive record id, so it reads 0 on a new instance until setId is called.
     */
    private long id;
    private Conference conference;
    private String callSID;
    /**
     * personId and memberId are boxed Longs, so either can be left null; nothing here requires
     * exactly one of them to be set.
     */
    private Long personId;
    private Long memberId;
    /**
     * dateJoined and dateLeft hold the Date objects as given, without copying, so a caller that
     * later mutates such a Date changes this participant too.
     */
    private Date dateJoined;
    private Date dateLeft;
    /**
     * muted, speaking and hasExtensionInProgress all start false until their setters are called.
     */
    private boolean muted;
    private boolean speaking;
    private boolean hasExtensionInProgress;
    /**
     * None of the other setters touch whenUpdated; callers must set it themselves whenever they
     * change the participant.
     */
    private Date whenUpdated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Conference getConference() {
        return conference;
    }

    public void setConference(Conference conference) {
        this.conference = conference;
    }

    public String getCallSID() {
        return callSID;
    }

    public void setCallSID(String callSID) {
        this.callSID = callSID;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Date getDateJoined() {
        return dateJoined;
    }

    public void setDateJoined(Date dateJoined) {
        this.dateJoined = dateJoined;
    }

    public Date getDateLeft() {
        return dateLeft;
    }

    public void setDateLeft(Date dateLeft) {
        this.dateLeft = dateLeft;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public boolean isHasExtensionInProgress() {
        return hasExtensionInProgress;
    }

    public void setHasExtensionInProgress(boolean hasExtensionInProgress) {
        this.hasExtensionInProgress = hasExtensionInProgress;
    }

    public Date getWhenUpdated() {
        return whenUpdated;
    }

    public void setWhenUpdated(Date whenUpdated) {
        this.whenUpdated = whenUpdated;
    }
}
