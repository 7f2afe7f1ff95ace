/*
 * Carries one deprecated revision of an event message: an id, a version, the operation, its time,
 * the person who made it and the message. A GenericRecord is read field by field through the
 * getSafe helpers, with the nested message record wrapped in EventMessage. getGenericRecord writes
 * the same fields back against getSchema(), so the constants below bind both directions to the
 * schema.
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
public class EventMessageRevision implements XAvroGenericRecord {

    /**
     * Field names used when reading and writing. Each must match a field of the schema from
     * getSchema().
     */
    private final static String ID_FIELD                =   "id";
    private final static String VERSION_FIELD           =   "version";
    private final static String OPERATION_FIELD         =   "operation";
    private final static String AT_FIELD                =   "at";
    private final static String BY_FIELD                =   "by";
    private final static String MESSAGE_FIELD           =   "message";

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Attributes ...                                                                         │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    private UUID                    id;
    private UUID                    version;
    private Operation               operation;
    private Date                    at;
    private PersonReference         by;
    private EventMessage            message;

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Constructor(s) ...                                                                     │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    public EventMessageRevision(@NonNull EventMessageRevision other) {
        // The copy shares the source's Date, PersonReference and EventMessage objects, so mutating
        // the Date affects both revisions. Lombok's @NonNull throws NullPointerException for a
        // null source before any field is read.
        this.id = other.id;
        this.version = other.version;
        this.operation = other.operation;
        this.at = other.at;
        this.by = other.by;
        this.message = other.message;
    }

    public EventMessageRevision(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.version = getSafeUUIDValue(record.get(VERSION_FIELD));
        this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION_FIELD));
        this.at = getSafeDateValue(record.get(AT_FIELD));
        this.by = getSafeReferenceValue(record.get(BY_FIELD), PersonReference.class);
        // The message value is cast to GenericRecord without a helper, so a value of another type
        // throws ClassCastException.
        this.message = new EventMessage((GenericRecord)record.get(MESSAGE_FIELD));
    }

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ XAvroGenericRecord implementation ...                                                  │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    @Override
    public GenericRecord getGenericRecord() {
        // at becomes its epoch-millisecond count: a Date 2000 ms after the epoch is written as
        // 2000L. at and message have no null guard and throw NullPointerException when unset,
        // which an empty builder or the no-args constructor can leave. by alone falls back to
        // null.
        return new GenericRecordBuilder(getSchema())
            .set(ID_FIELD, getId())
            .set(VERSION_FIELD, getVersion())
            .set(OPERATION_FIELD, getGenericEnum(getOperation()))
            .set(AT_FIELD, getAt().getTime())
            .set(BY_FIELD, (getBy() != null ? getBy().getGenericRecord() : null))
            .set(MESSAGE_FIELD, getMessage().getGenericRecord())
            .build();
    }

}
