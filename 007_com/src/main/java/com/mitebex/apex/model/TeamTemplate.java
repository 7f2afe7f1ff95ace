/*
 * Contract of a reusable team setup: an ordered member list with moves by position, per-category
 * views, an escalation schedule with per-position delays and types, and an owner. copyToTeam
 * applies it to a team.
 */
package com.mitebex.apex.model;

import java.util.Collection;
import java.util.List;

public interface TeamTemplate {
    void copyToTeam(Team team);
    /**
     * The two-argument form names the recipient category whose members are replaced; this
     * one-argument form names none.
     */
    void replaceAllMembersOfOneType(List<GroupableRecipient> newMembers);
    void replaceAllMembersOfOneType(List<GroupableRecipient> newMembers, RecipientCategory type);
    String getName();
    void setName(String name);
    String getDisplayName();
    void setDisplayName(String name);
    List<GroupableRecipient> getMembers();
    void setMembers(List<GroupableRecipient> members);
    void addMember(GroupableRecipient member);
    void removeMember(GroupableRecipient member);
    boolean hasMember(GroupableRecipient member);
    boolean hasMemberTraversed(GroupableRecipient member);
    /**
     * Moves take an int, while removeMembersByIndex takes its indexes as strings.
     */
    void moveTeamMemberUp(int id);
    void moveTeamMemberDown(int id);
    void moveTeamMemberFirst(int id);
    void moveTeamMemberLast(int id);
    List<GroupableRecipient> getMembersForCategory(RecipientCategory category);
    Person getOwner();
    void setOwner(Person owner);
    String getDescription();
    void setDescription(String description);
    String getEscalationSchedule();
    void setEscalationSchedule(String escalationSchedule);
    List<TeamEscalation> getEscalationList();
    void setEscalationList(List<TeamEscalation> escalationList);
    boolean hasEscalationSchedule();
    /**
     * Delays and escalation types are returned as strings, per member or per position;
     * getCumulativeDelayForPosition gives the running total up to a position.
     */
    String getDelayTimeForMember(GroupableRecipient member);
    String getDelayTimeForPosition(int position);
    String getEscalationTypeForPosition(int position);
    String getCumulativeDelayForPosition(int position);
    void removeMemberByIndex(int memberIndex);
    void removeMembersByIndex(Collection<String> indexes);
    boolean isUseEmergencyDevice();
    void setUseEmergencyDevice(boolean nowUseEmergency);
    Long getWebUpdated();
    void setWebUpdated(Long webUpdated);
    long getId();
}
