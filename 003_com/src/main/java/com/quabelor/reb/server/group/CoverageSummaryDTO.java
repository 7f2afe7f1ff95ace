/*
 * Holds one coverage's summary as a serializable bean. It has a no-argument constructor and plain
 * getters and setters, so a list of these can travel inside MemberCoveragesDTO.
 */
package com.quabelor.reb.server.group;

import java.io.Serializable;

/**
 * A coverage a group member is on: its id and name, and whether an escalation with a delay follows
 * the member in one of the coverage's teams.
 */
public class CoverageSummaryDTO implements Serializable {

    private static final long serialVersionUID = -8838541766823437826L;

    /**
     * Boxed Long, so the id stays null until a setter gives it a value.
     */
    private Long id;
    private String displayName;
    /**
     * Primitive flag, false by default until setEscalationBound marks the coverage.
     */
    private boolean escalationBound;

    public CoverageSummaryDTO() {
        super();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEscalationBound() {
        return escalationBound;
    }

    public void setEscalationBound(boolean escalationBound) {
        this.escalationBound = escalationBound;
    }
}
