/*
 * Holds one event revision (id, time, optional author, the event and a version UUID) and converts
 * it to and from an Avro GenericRecord, reading and writing each field under the same name
 * constants.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;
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

@Deprecated
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventRevision implements XAvroGenericRecord {
    /**
     * These must equal the schema's field names, because GenericRecordBuilder.set throws on a name
     * the schema lacks.
     */
    private static final String ID_FIELD = "id";
    private static final String AT_FIELD = "at";
    private static final String BY_FIELD = "by";
    private static final String EVENT_FIELD = "event";
    private static final String VERSION_FIELD = "version";

    private UUID id;
    private Date at;
    private PersonReference by;
    private Event event;
    private UUID version;

    /**
     * The copy shares the other's Date and nested objects rather than cloning them.
     */
    public EventRevision(@NonNull final EventRevision other) {
        this.id = other.getId();
        this.at = other.getAt();
        this.by = other.getBy();
        this.event = other.getEvent();
        this.version = other.getVersion();
    }

    public EventRevision(@NonNull final GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.at = getSafeDateValue(record.get(AT_FIELD));
        this.by = getSafeReferenceValue(record.get(BY_FIELD), PersonReference.class);
        // This field is cast directly, so the event value must be a nested GenericRecord.
        this.event = new Event((GenericRecord) record.get(EVENT_FIELD));
        this.version = getSafeUUIDValue(record.get(VERSION_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // at is written as epoch milliseconds (1.5 s after the epoch gives 1500L), so a null at or
        // event throws NullPointerException, while by may be null.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(AT_FIELD, getAt().getTime())
                .set(BY_FIELD, getBy() != null ? getBy().getGenericRecord() : null)
                .set(EVENT_FIELD, getEvent().getGenericRecord())
                .set(VERSION_FIELD, getVersion())
                .build();
    }

}
