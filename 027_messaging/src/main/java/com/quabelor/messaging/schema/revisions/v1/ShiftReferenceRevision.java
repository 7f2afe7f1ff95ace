/*
 * Points to a shift by id, together with an optional group and an optional revision, and converts
 * this to and from an Avro GenericRecord. Both nested references are read through
 * getSafeReferenceValue with their target class and written as their own nested records.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.GroupReference;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ShiftReferenceRevision implements XAvroGenericRecord
{
    /**
     * The copy shares the same GroupReference and RevisionReference instances as the source rather
     * than duplicating them.
     */
    public ShiftReferenceRevision(@NonNull ShiftReferenceRevision other)
    {
        this.id = other.id;
        this.group = other.group;
        this.revision = other.revision;
    }

    public ShiftReferenceRevision(@NonNull GenericRecord record)
    {
        this.id = getSafeUUIDValue(record.get("id"));
        this.group = getSafeReferenceValue(record.get("group"), GroupReference.class);
        this.revision = getSafeReferenceValue(record.get("revision"), RevisionReference.class);
    }

    @Override
    public GenericRecord getGenericRecord()
    {
        // Each nested reference is null-checked here, so an unset group or revision is written as
        // a null field instead of calling getGenericRecord on null.
        return new GenericRecordBuilder(getSchema())
                .set("id", this.getId())
                .set("group", this.getGroup() == null ? null : this.getGroup().getGenericRecord())
                .set("revision", this.getRevision() == null ? null : this.getRevision().getGenericRecord())
                .build();
    }

    /**
     * Identifier of a shift.
     */
    private UUID id;

    /**
     * Group for the set of shifts
     */
    private GroupReference group;

    /**
     * Revision that may be attached to the shift
     */
    private RevisionReference revision;
}
