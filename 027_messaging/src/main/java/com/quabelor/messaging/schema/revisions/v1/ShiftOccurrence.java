/*
 * Deprecated v1 model of one shift occurrence, mapped to and from an Avro GenericRecord: its own
 * id, the shift revision id, a nested v2 ShiftReference, and a start and end time. The field-name
 * constants are shared by the record constructor and getGenericRecord, so reading and writing stay
 * in step when a name changes. The nested reference is decoded through getSafeReferenceValue with
 * the target class and encoded through its own getGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.ShiftReference;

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
@Deprecated
public class ShiftOccurrence implements XAvroGenericRecord
{
    private static final String ID_FIELD = "id";
    private static final String SHIFT_REVISION_ID_FIELD = "shiftRevisionId";
    private static final String SHIFT_FIELD = "shift";
    private static final String START_FIELD = "start";
    private static final String END_FIELD = "end";

    /**
     * Copies references only, so the new object shares the same Date and ShiftReference instances
     * with the source, and mutating one Date changes both.
     */
    public ShiftOccurrence(@NonNull ShiftOccurrence other)
    {
        this.id = other.id;
        this.shiftRevisionId = other.shiftRevisionId;
        this.shift = other.shift;
        this.start = other.start;
        this.end = other.end;
    }

    public ShiftOccurrence(@NonNull GenericRecord record)
    {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.shiftRevisionId = getSafeUUIDValue(record.get(SHIFT_REVISION_ID_FIELD));
        this.shift = getSafeReferenceValue(record.get(SHIFT_FIELD), ShiftReference.class);
        this.start = getSafeDateValue(record.get(START_FIELD));
        this.end = getSafeDateValue(record.get(END_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord()
    {
        // The shift is written as a nested record, or null when unset. Start and end are written
        // as epoch milliseconds from Date.getTime(), so both must be non-null when this is called.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, this.getId())
                .set(SHIFT_REVISION_ID_FIELD, this.getShiftRevisionId())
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
     * Identifier of the shift revision
     */
    private UUID shiftRevisionId;

    /**
     * A set of Shifts.
     */
    private ShiftReference shift;

    /**
     *  The date that the occurrence is starting.
     */
    private Date start;

    /**
     *  The date that the occurrence is ending, including all rest periods.
     */
    private Date end;
}
