/*
 * Pairs a v2 Group with the revision fields kept by RevisionBase and converts the pair to and from
 * an Avro GenericRecord. The builder and the record constructor both fill the base first, then the
 * group; getGenericRecord takes RevisionBase's builder and adds the group as a nested record.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Group;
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

/**
 * Revision of a v2 Group on the shared revision fields of RevisionBase (id, at, sequence,
 * operation, by); replaces the v2 GroupRevision, which carried its own id and version.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class GroupRevision extends RevisionBase {
    private static final String GROUP_FIELD = "group";

    /**
     * Null is rejected in Lombok's setter and the generated one-argument constructor, but the
     * no-argument constructor leaves it null, so getGenericRecord then throws NullPointerException
     * until a group is set.
     */
    @NonNull
    private Group group;

    @Builder
    public GroupRevision(final UUID id, final Date at, final Long sequence, final Operation operation, final PersonReference by, @NonNull final Group group) {
        super(id, at, sequence, operation, by);
        this.group = group;
    }

    public GroupRevision(@NonNull final GenericRecord record) {
        super(record);
        this.group = new Group((GenericRecord) record.get(GROUP_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(GROUP_FIELD, getGroup().getGenericRecord())
                .build();
    }
}
