/*
 * Records one revision of a person: its own id, a version UUID, the operation performed, when it
 * happened, who did it, and a full Person snapshot. It converts to and from an Avro GenericRecord,
 * delegating the nested person to Person's own conversion. The at timestamp travels as epoch
 * milliseconds.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/*
    NOTE: Lombok @Builder, @AllArgsConstructor and @NoArgsConstructor are used to reduce boilerplate code.

          BE CAREFUL. If you add fields, your new field will be included in the generated @AllArgsConstructor and @Builder.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data // Generates getters, setters, equals, hashCode and toString.
@Deprecated
public class PersonRevision implements XAvroGenericRecord {

    private UUID id;
    private UUID version;
    private Operation operation;
    private Date at;
    private PersonReference by;
    private Person person;


    /**
     * Shallow copy: the at Date, the by reference and the person snapshot are shared with the
     * source, not duplicated.
     */
    public PersonRevision(@NonNull PersonRevision other) {

        this.id = other.id;
        this.version = other.version;
        this.operation = other.operation;
        this.at = other.at;
        this.by = other.by;
        this.person = other.person;
    }

    public PersonRevision(@NonNull GenericRecord record) {

        this.id = getSafeUUIDValue(record.get("id"));
        this.version = getSafeUUIDValue(record.get("version"));
        this.operation = getSafeEnumValue(Operation.class, record.get("operation"));
        this.at = getSafeDateValue(record.get("at"));
        this.by = getSafeReferenceValue(record.get("by"), PersonReference.class);
        // Lombok's @NonNull on Person's GenericRecord constructor means a record whose person
        // field is null throws NullPointerException here. A non-record value fails the cast
        // instead.
        this.person = new Person((GenericRecord) record.get("person"));
    }

    @Override
    public GenericRecord getGenericRecord() {

        // Both at and person are dereferenced without a null check, so both must be set before
        // calling this. The by field is optional and is written as null when absent. For example,
        // an at of one second past the epoch is written as 1000.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("version", getVersion())
                .set("operation", getGenericEnum(getOperation()))
                .set("at", getAt().getTime())
                .set("by", getBy() != null ? getBy().getGenericRecord() : null)
                .set("person", getPerson().getGenericRecord())
                .build();
    }
}
