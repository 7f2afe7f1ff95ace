/*
 * Pairs one group member with the list of CoverageSummaryDTO entries for that member, as a
 * serializable bean filled through its setters.
 */
package com.quabelor.reb.server.group;

import com.mitebex.apex.model.GroupableRecipient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member of a group and the coverages the member is on.
 */
public class MemberCoveragesDTO implements Serializable {

    private static final long serialVersionUID = 2307720860466440218L;

    private GroupableRecipient member;
    /**
     * Starts as an empty list, so callers can add through getCoverages() without a null check.
     * setCoverages replaces the list itself, and after a null argument the getter returns null.
     */
    private List<CoverageSummaryDTO> coverages = new ArrayList<CoverageSummaryDTO>();

    public MemberCoveragesDTO() {
        super();
    }

    public GroupableRecipient getMember() {
        return member;
    }

    public void setMember(GroupableRecipient member) {
        this.member = member;
    }

    public List<CoverageSummaryDTO> getCoverages() {
        return coverages;
    }

    public void setCoverages(List<CoverageSummaryDTO> coverages) {
        this.coverages = coverages;
    }
}
