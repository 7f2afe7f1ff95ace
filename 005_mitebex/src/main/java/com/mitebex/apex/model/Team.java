/*
 * Declares the contract for a team of recipients. A team has an ordered member list, a
 * per-position escalation schedule, rotation timing and coverage, and flags for visibility,
 * duplicates and escalation. Team extends GroupableRecipient, and members are typed as
 * GroupableRecipient, so a team can sit in another team's member list. Only signatures appear
 * here, so the ordering, rotation and sanitizing rules belong to the implementing classes.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Inherits the recipient, contact and audit contracts, so a Team is accepted wherever any of those
 * types is expected.
 */
public interface Team
    extends GroupableRecipient, ContactableTeam, AuditableModelObject {
    List<GroupableRecipient> getMembers();
    void setMembers(List<GroupableRecipient> members);

    /**
     * Works on a list that the caller supplies, not on the team's stored members, and the meaning
     * of the returned int is set by the implementation.
     */
    public int orderAvailableRecipients(List<GroupableRecipient> recipients);

    ListIterator<GroupableRecipient> getMemberIterator();

    int getMemberCount();

    List<GroupableRecipient> getRoundRobinMembers();
    void removeRoundRobinMemberByIndex(int index);
    /**
     * Takes the indices as strings, while the single-member variant above takes an int.
     */
    void removeRoundRobinMembersByIndex(Collection<String> indices);

    /**
     * Each move method takes an int that picks the member to move, and escalation data is also
     * looked up by int position.
     */
    void moveTeamMemberUp(int toMove);
    void moveTeamMemberDown(int toMove);
    void moveTeamMemberFirst(int toMove);
    void moveTeamMemberLast(int toMove);

    void addMember(GroupableRecipient recipient);
    void addMembers(Collection<GroupableRecipient> teamMembers);

    void removeMember(GroupableRecipient recipient);
    void removeMembers(Collection<String> memberIds);
    void removeAllPersonMembers();
    void removeAllGroupMembers();
    void removeAllDeviceMembers();
    void removeAllMembersOfType(RecipientCategory category);

    // add all contacts of one type to the team list
    void replaceAllMembersOfOneType(List<GroupableRecipient> newTeamMembers);

    /**
     * Names the category explicitly, while the one-argument overload above has no category
     * parameter.
     */
    void replaceAllMembersOfOneType(List<GroupableRecipient> newTeamMembers,
                                    RecipientCategory category
    );

    boolean hasMember(GroupableRecipient recipient);
    boolean hasMemberTraversed(GroupableRecipient recipient);
    boolean hasTeamMembers();
    List<GroupableRecipient> getMembersForCategory(RecipientCategory category);
    /**
     * Returns a Set, so repeated members collapse under GroupableRecipient equality, unlike the
     * List from getMembersForCategory.
     */
    Set<GroupableRecipient> getUniqueMembersForCategory(RecipientCategory category);
    /**
     * Returns IDs as Long, while removeMembers takes String IDs, so callers that pass one to the
     * other must convert.
     */
    List<Long> getMemberIds();

    String getDescription();
    void setDescription(String description);

    TeamType getType();
    void setType(TeamType type);

    Group getOwner();
    void setOwner(Group owner);

    TeamTemplate getOrigTeamTemplate();
    void setOrigTeamTemplate(TeamTemplate teamTemplate);
    boolean isEscalated();
    void setEscalated(boolean escalated);

    boolean isAllowedDuplicates();
    void setAllowDuplicated(boolean allowDuplicates);

    boolean isVisible();
    void setVisible(boolean visible);

    String getDelayTimeForPosition(int position);
    String getEscalationTypeForPosition(int position);

    /**
     * Sets the escalation of the member at the given (0-based) position; the schedule is then
     * sanitized against the member count.
     */
    void setEscalationForPosition(TeamEscalation escalation, int position);

    /**
     * Brings the escalation schedule in step with the members (e.g. after a member was removed).
     */
    void sanitizeEscalationScheduleDelaysCommon();
    /**
     * Returns a String like the other per-position getters, so delays are exchanged as text rather
     * than as numbers.
     */
    String getCumulativeDelayForPosition(int position);

    /**
     * Escalation data is exposed both as this String and as the TeamEscalation list below.
     */
    String getEscalationSchedule();
    void setEscalationSchedule(String escalationSchedule);

    List<TeamEscalation> getEscalationList();
    void setEscalationList(List<TeamEscalation> escalationList);

    int getLastContactedIndex();
    void setLastContactedIndex(int lastContactedIndex);
    void removeMemberByIndex(int index);
    void removeMembersByIndex(Collection<String> indices);

    boolean isRoundRobin();

    boolean isBasic();

    boolean isRotation();

    boolean isCoverageBased();

    Date getLastRotated();
    void setLastRotated(Date lastRotated);

    Date getNextRotation();
    void setNextRotation(Date nextRotation);
    Date getRotationStart();
    void setRotationStart(Date rotationStart);
    TimeUnit getRotationIntervalUnits();
    void setRotationIntervalUnits(TimeUnit rotationIntervalUnits);
    Integer getRotationIntervalValue();
    void setRotationIntervalValue(Integer rotationIntervalValue);
    RotationDirection getRotationDirection();
    void setRotationDirection(RotationDirection rotationDirection);
    CoverageTimeframe getRotationCoverage();
    void setRotationCoverage(CoverageTimeframe rotationCoverage);

    /**
     * Rotation flags are held as a list of Boolean values, one entry per list position.
     */
    List<Boolean> getInRotationList();
    void setInRotationList(List<Boolean> inRotationList);
    void sanitizeInRotationList();

    void updateNextRotation();
    void adjustNextRotation();
    void updateNextRotation(boolean resetFlags);
    void rotateTeam();
    /**
     * Lets a caller supply both the rotation flags and the new member list directly, instead of
     * relying on the stored values.
     */
    void rotateTeam(List<Boolean> inRotationList, List<GroupableRecipient> newMembers);
    /**
     * Takes a Date, so callers can ask for the members at a given moment rather than only the
     * current list.
     */
    List<GroupableRecipient> getMembers(Date when);

    void resetEscalationType(TeamEscalationType newEscalation);
}
