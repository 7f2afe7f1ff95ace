/*
 * Converts an event message between this object and an Avro GenericRecord: the record constructor
 * reads the id and turns the nested event, email and sms records into EventReference, EmailPayload
 * and SmsPayload objects, and getGenericRecord writes each back against getSchema(), nesting their
 * own records.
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
 * A message sent about an event, with its email and SMS contents (either may be absent). Who sent
 * it and when is carried by its revision (by, at).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventMessage implements XAvroGenericRecord {

    private final static String ID_FIELD        =   "id";
    private final static String EVENT_FIELD     =   "event";
    private final static String EMAIL_FIELD     =   "email";
    private final static String SMS_FIELD       =   "sms";

    /**
     * Lombok rejects a null id in the builder, setter and all-args constructor, but the record
     * constructor does not check it.
     */
    @NonNull
    private UUID                    id;
    private EventReference          event;
    private EmailPayload            email;
    private SmsPayload              sms;

    public EventMessage(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.event = getSafeReferenceValue(record.get(EVENT_FIELD), EventReference.class);
        this.email = getSafeReferenceValue(record.get(EMAIL_FIELD), EmailPayload.class);
        this.sms = getSafeReferenceValue(record.get(SMS_FIELD), SmsPayload.class);
    }

    /**
     * Each of event, email and sms becomes null when absent, so a message with only sms content
     * writes email as null.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
            .set(ID_FIELD, getId())
            .set(EVENT_FIELD, (getEvent() != null ? getEvent().getGenericRecord() : null))
            .set(EMAIL_FIELD, (getEmail() != null ? getEmail().getGenericRecord() : null))
            .set(SMS_FIELD, (getSms() != null ? getSms().getGenericRecord() : null))
            .build();
    }
}
