/*
 * Converts an absence between Java fields and an Avro GenericRecord. References to the member, the
 * optional group and the replacement travel as nested records, and start and end as epoch
 * milliseconds. The record constructor and getGenericRecord share the key constants, so renaming
 * one constant changes both directions at once.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.GroupReference;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * A member's absence from start to end, optionally limited to one group and covered by a
 * replacement; the same facts the OCR TemporaryAbsenceRevision message names.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryAbsence implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String MEMBER_FIELD = "member";
    private static final String GROUP_FIELD = "group";
    private static final String REPLACEMENT_FIELD = "replacement";
    private static final String START_FIELD = "start";
    private static final String END_FIELD = "end";

    /**
     * Only id carries Lombok's null checks, in the setter, the all-args constructor and the
     * builder; the record constructor and the no-args constructor bypass them.
     */
    @NonNull
    private UUID id;
    private PersonReference member;
    private GroupReference group;
    private PersonReference replacement;
    private Date start;
    private Date end;

    public TemporaryAbsence(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        // member and replacement share the PersonReference type, so only the key tells them apart;
        // swapping the keys would swap the people silently.
        this.member = getSafeReferenceValue(record.get(MEMBER_FIELD), PersonReference.class);
        this.group = getSafeReferenceValue(record.get(GROUP_FIELD), GroupReference.class);
        this.replacement = getSafeReferenceValue(record.get(REPLACEMENT_FIELD), PersonReference.class);
        this.start = getSafeDateValue(record.get(START_FIELD));
        this.end = getSafeDateValue(record.get(END_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Each optional value is converted only when present and set to null otherwise; an end one
        // minute past the epoch is written as 60000.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(MEMBER_FIELD, getMember() == null ? null : getMember().getGenericRecord())
                .set(GROUP_FIELD, getGroup() == null ? null : getGroup().getGenericRecord())
                .set(REPLACEMENT_FIELD, getReplacement() == null ? null : getReplacement().getGenericRecord())
                .set(START_FIELD, getStart() == null ? null : getStart().getTime())
                .set(END_FIELD, getEnd() == null ? null : getEnd().getTime())
                .build();
    }
}
