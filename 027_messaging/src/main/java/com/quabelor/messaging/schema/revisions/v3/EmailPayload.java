/*
 * Holds an email's subject, body and optional template reference, and converts them to and from an
 * Avro GenericRecord. The field-name constants connect both directions: the record constructor
 * reads them and getGenericRecord writes them against getSchema().
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EmailPayload implements XAvroGenericRecord {

    /**
     * These names must match the fields of the schema returned by getSchema(). Renaming one breaks
     * both reading and writing.
     */
    private final static String SUBJECT_FIELD   =   "subject";
    private final static String BODY_FIELD      =   "body";
    private final static String TEMPLATE_FIELD  =   "template";

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Attributes ...                                                                         │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    private String                  subject;
    private String                  body;
    private EmailTemplateReference  template;

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ Constructor(s) ...                                                                     │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    public EmailPayload(EmailPayload other) {
        // This is a shallow copy, so the new payload shares the same EmailTemplateReference
        // instance. A null argument throws NullPointerException here because there is no @NonNull
        // check.
        this.subject = other.subject;
        this.body = other.body;
        this.template = other.template;
    }

    public EmailPayload(GenericRecord record) {
        this.subject = getSafeStringValue(record.get(SUBJECT_FIELD));
        this.body = getSafeStringValue(record.get(BODY_FIELD));
        // The nested template record goes through getSafeReferenceValue and is not cast directly.
        this.template = getSafeReferenceValue(record.get(TEMPLATE_FIELD), EmailTemplateReference.class);
    }

//  ┌────────────────────────────────────────────────────────────────────────────────────────┐
//  │ XAvroGenericRecord implementation ...                                                  │
//  └────────────────────────────────────────────────────────────────────────────────────────┘
    @Override
    public GenericRecord getGenericRecord() {
        // A null template is written as null and getGenericRecord is not called on it. Subject and
        // body are passed unchanged, so whether they may be null is up to the schema.
        return new GenericRecordBuilder(getSchema())
            .set(SUBJECT_FIELD, getSubject())
            .set(BODY_FIELD, getBody())
            .set(TEMPLATE_FIELD, (getTemplate() != null ? getTemplate().getGenericRecord() : null))
            .build();
    }

}
