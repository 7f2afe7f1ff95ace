/*
 * Wraps one revision entry for a group: its id and version, which operation was done, when it was
 * done, the person reference that did it, and the full Group state it carried. Reading hands the
 * embedded group to Group's GenericRecord constructor, and writing hands it back to
 * Group.getGenericRecord, so both classes must agree on the nested record's fields.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * DTO class wrapper for an Avro group revision record.
 */
@Deprecated
@lombok.Data
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@lombok.Builder
public class GroupRevision implements XAvroGenericRecord {

    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String OPERATION = "operation";
    private static final String AT = "at";
    private static final String BY = "by";
    private static final String GROUP = "group";

    private UUID id;
    private UUID version;
    private Operation operation;
    private Date at;
    private PersonReference by;
    private Group group;

    /**
     * Copy constructor
     *
     * @param other GroupRevision object to use as source for the constructor
     */
    public GroupRevision(@lombok.NonNull GroupRevision other) {
        // Shallow copy: the Date and Group are the same objects as in other, so changing them
        // through either revision affects both.
        this.id = other.id;
        this.version = other.version;
        this.operation = other.operation;
        this.at = other.at;
        this.by = other.by;
        this.group = other.group;
    }

    /**
     * Generic record constructor.
     *
     * @param record to copy source values from.
     */
    public GroupRevision(@lombok.NonNull GenericRecord record) {

        this.id = getSafeUUIDValue(record.get(ID));
        this.version = getSafeUUIDValue(record.get(VERSION));
        this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION));
        this.at = getSafeDateValue(record.get(AT));
        this.by = getSafeReferenceValue(record.get(BY), PersonReference.class);
        // The group field must hold a GenericRecord. A value of another type throws
        // ClassCastException, and null is rejected by the @NonNull check on Group's constructor.
        this.group = new Group((GenericRecord)record.get(GROUP));
    }

    /**
     * Returns a generic record for this class
     *
     * @return GenericRecord for this object
     */
    @Override
    public GenericRecord getGenericRecord() {
        // at and group are dereferenced unconditionally, so both must be set before this call,
        // while by may be null. at is written as epoch milliseconds from Date.getTime().
        return new GenericRecordBuilder(this.getSchema())
            .set(ID, this.getId())
            .set(VERSION, this.getVersion())
            .set(OPERATION, getGenericEnum(this.getOperation()))
            .set(AT, this.getAt().getTime())
            .set(BY, this.getBy() != null ? this.getBy().getGenericRecord() : null)
            .set(GROUP, this.getGroup().getGenericRecord())
            .build();
    }

}
