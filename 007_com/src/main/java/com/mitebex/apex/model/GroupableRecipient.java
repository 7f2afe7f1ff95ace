/*
 * Recipient that belongs to teams and coverages; team memberships are added and removed here,
 * coverages only read.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.time.Group;

import java.util.Set;

public interface GroupableRecipient extends Recipient {
    boolean isActive();
    void addGroupMembership(Team team);
    void removeGroupMembership(Team team);
    boolean isComplete();
    Set<Team> getGroupMemberships();
    Set<Group> getCoverageMemberships();
    Group getCoverageIBelongTo(Long id);
}
