/*
 * Converts an event annotation's id, event reference and comment between this object and an Avro
 * GenericRecord: the record constructor reads them through the XAvroGenericRecord helpers, turning
 * the nested event record into an EventReference, and getGenericRecord reverses this against
 * getSchema().
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * A comment added to an event. Who added or changed it and when is carried by its revision
 * (by, at).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventAnnotation implements XAvroGenericRecord {

    private final static String ID_FIELD        =   "id";
    private final static String EVENT_FIELD     =   "event";
    private final static String COMMENT_FIELD   =   "comment";

    /**
     * Checked by Lombok only in generated code such as the builder and setter, not in the record
     * constructor.
     */
    @NonNull
    private UUID                    id;
    private EventReference          event;
    private String                  comment;

    public EventAnnotation(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.event = getSafeReferenceValue(record.get(EVENT_FIELD), EventReference.class);
        this.comment = getSafeStringValue(record.get(COMMENT_FIELD));
    }

    /**
     * A null event is written as null; otherwise it is written as its own nested record.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
            .set(ID_FIELD, getId())
            .set(EVENT_FIELD, (getEvent() != null ? getEvent().getGenericRecord() : null))
            .set(COMMENT_FIELD, getComment())
            .build();
    }
}
