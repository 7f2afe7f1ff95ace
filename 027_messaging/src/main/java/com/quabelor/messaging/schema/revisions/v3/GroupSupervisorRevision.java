/*
 * Extends the common revision fields with one required group supervisor and maps the whole
 * revision to and from an Avro GenericRecord. RevisionBase handles the shared fields, and this
 * class only reads or adds the groupSupervisor entry.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.GroupSupervisor;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class GroupSupervisorRevision extends RevisionBase {
    private static final String GROUP_SUPERVISOR_FIELD = "groupSupervisor";

    /**
     * Lombok null-checks this in the generated required-args constructor and setter, but the
     * no-args constructor leaves it null, so set it before calling getGenericRecord.
     */
    @NonNull
    private GroupSupervisor groupSupervisor;

    @Builder
    public GroupSupervisorRevision(final UUID id, final Date at, final Long sequence, final Operation operation, final PersonReference by, @NonNull final GroupSupervisor groupSupervisor) {
        super(id, at, sequence, operation, by);
        this.groupSupervisor = groupSupervisor;
    }

    /**
     * Copies by reference, so both revisions share one GroupSupervisor object.
     */
    public GroupSupervisorRevision(@NonNull final GroupSupervisorRevision other) {
        super(other);
        this.groupSupervisor = other.groupSupervisor;
    }

    public GroupSupervisorRevision(@NonNull final GenericRecord record) {
        super(record);
        // Runs after super(record) has read the common fields, and the nested value must be a
        // GenericRecord for the cast to succeed.
        this.groupSupervisor = new GroupSupervisor((GenericRecord) record.get(GROUP_SUPERVISOR_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(GROUP_SUPERVISOR_FIELD, getGroupSupervisor().getGenericRecord())
                .build();
    }
}
