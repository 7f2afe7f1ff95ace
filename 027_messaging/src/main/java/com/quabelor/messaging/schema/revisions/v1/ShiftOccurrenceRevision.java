/*
 * Models one shift occurrence whose shift is a v1 ShiftReferenceRevision, and converts it to and
 * from an Avro GenericRecord. Unlike ShiftOccurrence it carries no shift revision id; the revision
 * information sits inside the nested shift reference. Reading and writing use the same name
 * constants, and the nested shift is decoded by getSafeReferenceValue and encoded by its own
 * getGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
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
public class ShiftOccurrenceRevision implements XAvroGenericRecord
{
    private static final String ID_FIELD = "id";
    private static final String REVISION_FIELD = "revision";
    private static final String SHIFT_FIELD = "shift";
    private static final String START_FIELD = "start";
    private static final String END_FIELD = "end";

    /**
     * Shallow copy: id, shift, start and end are copied as references, so the mutable Date objects
     * are shared with the source.
     */
    public ShiftOccurrenceRevision(@NonNull ShiftOccurrenceRevision other)
    {
        this.id = other.id;
        this.shift = other.shift;
        this.start = other.start;
        this.end = other.end;
    }

    public ShiftOccurrenceRevision(@NonNull GenericRecord record)
    {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.shift = getSafeReferenceValue(record.get(SHIFT_FIELD), ShiftReferenceRevision.class);
        this.start = getSafeDateValue(record.get(START_FIELD));
        this.end = getSafeDateValue(record.get(END_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord()
    {
        // A null shift is written as null, while start and end become epoch milliseconds through
        // Date.getTime() and so must be set beforehand.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, this.getId())
                .set(SHIFT_FIELD, this.getShift() == null ? null : this.getShift().getGenericRecord())
                .set(START_FIELD, this.getStart().getTime())
                .set(END_FIELD, this.getEnd().getTime())
                .build();
    }


    /**
     * Identifier for an un-versioned Shift occurrence
     */
    private UUID id;

    /**
     * A set of Shifts.
     */
    private ShiftReferenceRevision shift;

    /**
     *  The date that the occurrence is starting.
     */
    private Date start;

    /**
     *  The date that the occurrence is ending, including all rest periods.
     */
    private Date end;
}
