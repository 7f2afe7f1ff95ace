package com.mitebex.apex.model;

import com.mitebex.foundation.type.Cacheable;

import java.util.Objects;

/**
 * Value object made of a delay and a type. equals and hashCode use both fields, so changing either
 * one while the object sits in a hash set or map key loses it there.
 */
public class TeamEscalation extends AbstractAuditServiceRevisionable implements Cacheable {

    /**
     * TeamEscalation serialVersionUID
     */
    private static final long serialVersionUID = 5348271089882818576L;

    /**
     * Default Type
     */
    public static final TeamEscalationType DEFAULT_TYPE = TeamEscalationType.None;

    /**
     * Peer Escalation Type
     */
    public static final TeamEscalationType ESCALATION_TYPE_PEER = TeamEscalationType.Peer;

    /**
     * None Escalation
     */
    public static final TeamEscalation NONE =
            new TeamEscalation(Integer.valueOf(0), TeamEscalation.DEFAULT_TYPE);

    /**
     * Delay
     */
    private Integer delay;

    /**
     * Type
     */
    private TeamEscalationType type;

    /**
     * Default Constructor
     */
    public TeamEscalation() {
        // Same values as NONE, so new TeamEscalation().equals(NONE) is true.
        this.delay = Integer.valueOf(0);
        this.type = DEFAULT_TYPE;
    }

    /**
     * Constructor
     */
    public TeamEscalation(Integer delay, TeamEscalationType type) {
        this.delay = delay;
        this.type = type;
    }

    /**
     * Constructor
     */
    public TeamEscalation(Integer delay, String type) {
        this.delay = delay;
        // The string must be the exact, case-sensitive name of a constant. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        this.type = TeamEscalationType.valueOf(type);
    }

    /**
     * Delay only Constructor
     *
     * @param delay - the delay
     */
    public TeamEscalation(Integer delay) {
        this.delay = delay;
        this.type = DEFAULT_TYPE;
    }

    /**
     * Get the delay
     *
     * @return the delay. can be null.
     */
    public Integer getDelay() {
        return this.delay;
    }

    /**
     * Set the delay
     *
     * @param assignmentDelay - the delay
     */
    public void setDelay(Integer assignmentDelay) {
        // NONE is a single shared instance. Calling setters on it changes it for every holder.
        this.delay = assignmentDelay;
    }

    /**
     * Get the type
     *
     * @return the type. can be null.
     */
    public TeamEscalationType getType() {
        return this.type;
    }

    /**
     * Set the type
     *
     * @param type
     */
    public void setType(String type) {
        // Same rules as the String constructor: exact constant name, and null or unknown names
        // throw.
        this.type = TeamEscalationType.valueOf(type);
    }

    /**
     * Set using Enum Type
     *
     * @param type
     */
    public void setType(TeamEscalationType type) {
        this.type = type;
    }

    /**
     * Equals
     *
     * @param o the object to be compared
     * @return true if, and only if, the argument is not null and is a <code>TeamEscalation</code> object that
     *         represents the same value as this <code>TeamEscalation</code> object.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof TeamEscalation) {
            TeamEscalation that = (TeamEscalation) o;

            // A null delay or type matches only a null on the other side.
            result = Objects.equals(this.delay, that.delay) && Objects.equals(this.type, that.type);
        }

        return result;
    }

    /**
     * hashCode
     *
     * @return a hashCode representing all significant fields of the object
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return Objects.hash(this.delay, this.type);
    }

    /**
     * toString
     *
     * @return a <code>String</code> containing all significant fields of the object
     */
    @Override
    public String toString() {
        return "TeamEscalation{" +
                "delay=" + this.delay +
                ", type=" + this.type +
                '}';
    }
}
