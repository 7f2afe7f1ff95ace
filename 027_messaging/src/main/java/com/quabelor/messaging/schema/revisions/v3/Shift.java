/*
 * Converts a group's shift between this object and an Avro GenericRecord, with the group held as
 * the v2 GroupReference. The record constructor reads simple fields directly, start and end as
 * Dates, and the recurrence as whatever record class its nested schema names; getGenericRecord
 * undoes each step against getSchema(), writing Dates as epoch milliseconds and nested objects as
 * records.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.GroupReference;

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
 * A shift of a group, with the fields of the v2 Shift. Its recurrence may also be a v1
 * UnsupportedShiftRecurrence, for a repeat pattern the shift recurrences of v2 cannot express.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Shift implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String GROUP_FIELD = "group";
    private static final String NAME_FIELD = "name";
    private static final String TIMEZONE_FIELD = "timezone";
    private static final String START_FIELD = "start";
    private static final String END_FIELD = "end";
    private static final String RECURRENCE_FIELD = "recurrence";

    /**
     * Lombok checks id only in its generated setter, builder and all-args constructor.
     */
    @NonNull
    private UUID id;
    private GroupReference group;
    private String name;
    /**
     * Kept as a string only; it is not applied to start or end here.
     */
    private String timezone;
    private Date start;
    private Date end;
    /**
     * Declared as XAvroGenericRecord so any recurrence record class fits.
     */
    private XAvroGenericRecord recurrence;

    public Shift(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.group = getSafeReferenceValue(record.get(GROUP_FIELD), GroupReference.class);
        this.name = getSafeStringValue(record.get(NAME_FIELD));
        this.timezone = getSafeStringValue(record.get(TIMEZONE_FIELD));
        this.start = getSafeDateValue(record.get(START_FIELD));
        this.end = getSafeDateValue(record.get(END_FIELD));
        // The recurrence class is named by the schema of the nested record.
        try {
            this.recurrence = getSafeReferenceValue(record.get(RECURRENCE_FIELD));
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is checked; wrapping it keeps the cause and aborts
            // construction rather than leaving recurrence null.
            throw new RuntimeException("Could not find class specified for shift recurrence", e);
        }
    }

    /**
     * Null values stay null; a start of new Date(60000) goes out as 60000.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(GROUP_FIELD, getGroup() == null ? null : getGroup().getGenericRecord())
                .set(NAME_FIELD, getName())
                .set(TIMEZONE_FIELD, getTimezone())
                .set(START_FIELD, getStart() == null ? null : getStart().getTime())
                .set(END_FIELD, getEnd() == null ? null : getEnd().getTime())
                .set(RECURRENCE_FIELD, getRecurrence() == null ? null : getRecurrence().getGenericRecord())
                .build();
    }
}
