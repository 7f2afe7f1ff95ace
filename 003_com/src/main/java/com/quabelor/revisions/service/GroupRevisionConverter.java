/*
 * Builds a group supervisor revision record from a queued revision. It looks up the changing user
 * through PersonService to reference them by uuid, then pairs the record with the organization's
 * customer id.
 */
package com.quabelor.revisions.service;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.PersonService;
import com.quabelor.messaging.schema.revisions.v2.GroupReference;
import com.quabelor.messaging.schema.revisions.v2.GroupSupervisor;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision;
import com.quabelor.revisions.AuditServiceRevision;
import com.quabelor.revisions.GroupSupervisorAuditServiceRevisionableObject;

import java.util.Date;
import java.util.UUID;

/**
 * Turns queued group revisions into revision records.
 */
public class GroupRevisionConverter {

    private final PersonService personService;

    public GroupRevisionConverter(PersonService personService) {
        this.personService = personService;
    }

    /**
     * A group supervisor change becomes a group supervisor revision: a new id, the time it was
     * queued (also its sequence), the operation, the user who made it and the supervisor and group.
     * It is keyed by the group's organization (customer) uuid.
     */
    public RevisionWithOrgId revisionOfGroupSupervisor(AuditServiceRevision revision) {
        // The cast requires that only group supervisor changes are passed here; any other
        // revisionable object throws ClassCastException.
        GroupSupervisorAuditServiceRevisionableObject object = (GroupSupervisorAuditServiceRevisionableObject) revision.getRevisionableObject();
        Group group = object.getGroup();

        // Stays null when the revision has no user id or PersonService finds no person for it, and
        // the record then names no changer.
        PersonReference by = null;
        if (object.getUserId() != null) {
            Person user = personService.getPerson(object.getUserId().longValue());
            if (user != null) {
                by = new PersonReference(user.getUUID());
            }
        }

        GroupSupervisor groupSupervisor = new GroupSupervisor(new PersonReference(object.getSupervisorUuid()),
                new GroupReference(group.getUUID()));

        // The enqueue time serves as both the date and the sequence, so two revisions queued in
        // the same millisecond share a sequence. The operation is mapped by enum name, and that
        // name must exist in the schema's Operation.
        GroupSupervisorRevision record = new GroupSupervisorRevision(UUID.randomUUID(), new Date(revision.getEnqueueTime()),
                Long.valueOf(revision.getEnqueueTime()), Operation.valueOf(revision.getOperation().name()), by, groupSupervisor);

        // The group must have an organization here, or this throws NullPointerException.
        return new RevisionWithOrgId(group.getOrganization().getCustomerId(), record);
    }
}
