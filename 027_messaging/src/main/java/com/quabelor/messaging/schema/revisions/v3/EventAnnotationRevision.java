/*
 * Carries one deprecated revision of an event annotation: an id, a version, the operation, its
 * time, the person who made it and the annotation itself. The GenericRecord constructor reads each
 * named field through the interface's getSafe helpers and wraps the nested annotation record.
 * getGenericRecord rebuilds a record for getSchema() from the same field-name constants, so both
 * directions must stay in step with the schema.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.Operation;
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

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Deprecated
public class EventAnnotationRevision implements XAvroGenericRecord {

    /**
     * Shared by the reading constructor and getGenericRecord. Each name must equal a field name in
     * getSchema().
     */
    private final static String ID_FIELD                =   "id";
    private final static String VERSION_FIELD           =   "version";
    private final static String OPERATION_FIELD         =   "operation";
    private final static String AT_FIELD                =   "at";
    private final static String BY_FIELD                =   "by";
    private final static String ANNOTATION_FIELD        =   "annotation";

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Attributes ...                                                                         │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    private UUID                    id;
    private UUID                    version;
    private Operation               operation;
    private Date                    at;
    private PersonReference         by;
    private EventAnnotation         annotation;

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Constructor(s) ...                                                                     │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    public EventAnnotationRevision(@NonNull EventAnnotationRevision other) {
        // This is a shallow copy, so the mutable Date, the PersonReference and the annotation are
        // shared with the source. Changing the Date through one object changes it in the other.
        // Lombok's @NonNull rejects a null source with NullPointerException.
        this.id = other.id;
        this.version = other.version;
        this.operation = other.operation;
        this.at = other.at;
        this.by = other.by;
        this.annotation = other.getAnnotation();
    }

    public EventAnnotationRevision(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.version = getSafeUUIDValue(record.get(VERSION_FIELD));
        this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION_FIELD));
        this.at = getSafeDateValue(record.get(AT_FIELD));
        this.by = getSafeReferenceValue(record.get(BY_FIELD), PersonReference.class);
        // The annotation value is cast directly, so a value that is not a GenericRecord throws
        // ClassCastException. Unlike by, it does not pass through getSafeReferenceValue.
        this.annotation = new EventAnnotation((GenericRecord)record.get(ANNOTATION_FIELD));
    }

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ XAvroGenericRecord implementation ...                                                  │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    @Override
    public GenericRecord getGenericRecord() {
        // at is written as epoch milliseconds: a Date 1500 ms after the epoch becomes 1500L. at
        // and annotation are dereferenced without checks, so a null in either throws
        // NullPointerException. A null by is written as null.
        return new GenericRecordBuilder(getSchema())
            .set(ID_FIELD, getId())
            .set(VERSION_FIELD, getVersion())
            .set(OPERATION_FIELD, getGenericEnum(getOperation()))
            .set(AT_FIELD, getAt().getTime())
            .set(BY_FIELD, (getBy() != null ? getBy().getGenericRecord() : null))
            .set(ANNOTATION_FIELD, getAnnotation().getGenericRecord())
            .build();
    }

}
