package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.time.Group;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GroupableRecipientImpl extends RecipientImpl implements GroupableRecipient {
    private Set<Team> groupMemberships;


    /**
     * Gets all team memberships for this user.
     *
     * @return memberships     - a Set list of teams that this user belongs to
     */
    public Set<Team> getGroupMemberships() {
        if (groupMemberships == null) {
            groupMemberships = new TreeSet<Team>();
        }
        return groupMemberships;
    }

    /**
     * Sets teams that user belongs to.
     *
     * @param groupMemberships - a list of teams that user belongs to
     */
    public void setGroupMemberships(Set<Team> groupMemberships) {
        this.groupMemberships = groupMemberships;        
    }

    public boolean isActive() {
        return true;
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * Add a team to the member's team memberships
     *
     * @param team     - team to add membership in
     */
    public void addGroupMembership(Team team) {
        if (team == null) {
            throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_REC));
        }

        getGroupMemberships().add(team);
    }

    /**
     * Removes a team from the member's team memberships
     *
     * @param team     - team to remove membership in
     */
    public void removeGroupMembership(Team team) {
        if (team == null) {
            throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_REMOVE_TM));
        }

        getGroupMemberships().remove(team);
    }

    /**
     * Returns true if user is a member of the indicated team.
     *
     * @param team      - team
     * @return			true, if user is a member of the indicated team, otherwise, false.
     */
    public boolean hasGroupMembership(Team team) {
        return getGroupMemberships().contains(team);
    }

    /**
     * Gets the coverages owning the teams this user belongs to.
     *
     * @return a set of groups that the user belongs to.
     */
    public Set<Group> getCoverageMemberships() {
        Set<Group> coverageMemberships = new HashSet<Group>(getGroupMemberships().size());
        for (Team team : getGroupMemberships()) {
            coverageMemberships.add(team.getOwner());
        }
        return coverageMemberships;
    }

    /**
     * Get the coverage that this groupable recipient belongs to with the given coverage id
     *
     * @param id coverage id
     * @return Group object if this recipient belongs to the coverage otherwise null
     */
    public Group getCoverageIBelongTo(Long id){
        for (Team team : getGroupMemberships()) {
            Group coverage = team.getOwner();
            if (coverage.getId() == id.longValue()) {
                return coverage;
            }
        }
        return null;
    }

    /**
     * Returns true if user is a member of the indicated group.
     *
     * @param group     - group
     * @return 			true, if user is a member of the indicated group, otherwise, false.
     */
    public boolean hasCoverageMembership(Group group) {
        return getCoverageMemberships().contains(group);
    }

     /**
     * Implementation of accept method for RecipientVisitor support
     *
     * @param recipVisitor - the visitor that will visit this class
     */
    public void accept(RecipientVisitor recipVisitor) {
        recipVisitor.visit(this);
    }


    /**
     * {@inheritDoc}
     */
    //All the preference are reachable
    protected boolean doNotificationReachableCheck(StringBuffer errorMessage, Map<String, Recipient> encriptFieldDec) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    //All the preference are reachable
    protected boolean doNotificationReachableCheck(StringBuffer errorMessage, Map<String, Recipient> encriptFieldDec, Date effectiveDate) {
        return true;
    }

     /**
     * This method also clears the team memberships if deleted is true.
     *
     * {@inheritDoc}
     */
    public void setIsDeleted(boolean deleted) {
        super.setIsDeleted(deleted);
        if (deleted){
            getGroupMemberships().clear();
        }
    }
}
