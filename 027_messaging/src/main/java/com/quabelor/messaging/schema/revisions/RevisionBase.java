/*
 * Holds the fields shared by every revision record (identifier, timestamp, sequence number,
 * operation and optional author) and converts them to and from Avro generic records. The record
 * constructor reads each field through the conversion helpers of XAvroGenericRecord.
 * getGenericRecordBuilder writes the same fields against getSchema() and leaves building to the
 * subclass, which adds its own fields first.
 */
package com.quabelor.messaging.schema.revisions;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public abstract class RevisionBase implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String OPERATION_FIELD = "operation";
    private static final String AT_FIELD = "at";
    private static final String SEQUENCE_FIELD = "sequence";
    private static final String BY_FIELD = "by";

    @NonNull
    protected UUID id;

    @NonNull
    protected Date at;
    @NonNull
    protected Long sequence;

    @NonNull
    protected Operation operation;

    protected PersonReference by;

    /**
     * Copies references rather than values, so the mutable Date and the PersonReference are shared
     * with the source object.
     */
    public RevisionBase(RevisionBase other) {
        this.id = other.id;
        this.operation = other.operation;
        this.at = other.at;
        this.sequence = other.sequence;
        this.by = other.by;
    }

    public RevisionBase(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION_FIELD));
        this.at = getSafeDateValue(record.get(AT_FIELD));
        // Cast directly rather than through a helper, so a value that is not a Long throws
        // ClassCastException.
        this.sequence = (Long) record.get(SEQUENCE_FIELD);
        this.by = getSafeReferenceValue(record.get(BY_FIELD), PersonReference.class);
    }

    /**
     * The timestamp is written as epoch milliseconds, and a missing author becomes a null field.
     * The builder is returned unbuilt so subclasses can add their fields.
     */
    protected GenericRecordBuilder getGenericRecordBuilder() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(OPERATION_FIELD, getGenericEnum(getOperation()))
                .set(AT_FIELD, getAt().getTime())
                .set(SEQUENCE_FIELD, getSequence())
                .set(BY_FIELD, getBy() != null ? getBy().getGenericRecord() : null);
    }
}
