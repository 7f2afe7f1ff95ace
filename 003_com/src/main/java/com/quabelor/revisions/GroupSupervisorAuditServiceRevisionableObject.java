/*
 * Identifies a group supervisor change by group and supervisor uuid, and carries the changing
 * user's id alongside. Equality and hash code ignore the user id, so two changes to the same pair
 * made by different users compare equal.
 */
package com.quabelor.revisions;

import com.mitebex.apex.model.time.Group;

import java.util.UUID;

/**
 * A person being added to or removed from the supervisors of a group, as a revisionable object:
 * the group, the supervisor's uuid and the id of the user who made the change. Two objects for the
 * same group and supervisor are equal, so one change is queued once.
 */
public class GroupSupervisorAuditServiceRevisionableObject implements AuditServiceRevisionableObject {

    private final Group group;
    private final UUID supervisorUuid;
    private final Long userId;

    public GroupSupervisorAuditServiceRevisionableObject(Group group, UUID supervisorUuid, Long userId) {
        this.group = group;
        this.supervisorUuid = supervisorUuid;
        this.userId = userId;
    }

    public Group getGroup() {
        return group;
    }

    public UUID getSupervisorUuid() {
        return supervisorUuid;
    }

    /**
     * The id of the user who changed the supervisors.
     */
    public Long getUserId() {
        return userId;
    }

    @Override
    public Long getOrgId() {
        // Null when the group has no organization; otherwise the organization id boxed as a Long.
        return group.getOrganization() == null ? null : Long.valueOf(group.getOrganization().getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupSupervisorAuditServiceRevisionableObject)) {
            return false;
        }
        GroupSupervisorAuditServiceRevisionableObject other = (GroupSupervisorAuditServiceRevisionableObject) obj;
        // Needs a non-null group on both sides; supervisor uuids match when both are null or when
        // they are equal.
        return group.getId() == other.group.getId()
            && (supervisorUuid == null ? other.supervisorUuid == null : supervisorUuid.equals(other.supervisorUuid));
    }

    @Override
    public int hashCode() {
        long groupId = group.getId();
        // Folds the 64-bit group id to an int and mixes in the uuid hash; group id 5 with a null
        // uuid gives 31 * 5 + 0 = 155.
        return 31 * (int) (groupId ^ (groupId >>> 32)) + (supervisorUuid == null ? 0 : supervisorUuid.hashCode());
    }
}
