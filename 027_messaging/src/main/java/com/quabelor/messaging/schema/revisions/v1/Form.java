/*
 * Converts a form between this Lombok data object and an Avro GenericRecord: the GenericRecord
 * constructor reads each field by name, and getGenericRecord writes them back under the same
 * names, nesting the plan and the recipients as records of their own. Both directions share the
 * field-name constants, so renaming a schema field takes one edit.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.PlanReference;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * A form (message panel) of a plan, with the recipients it is sent to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Form implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String ACTIVE_FIELD = "active";
    private static final String PLAN_FIELD = "plan";
    private static final String RECIPIENTS_FIELD = "recipients";

    /**
     * Lombok null-checks id in the builder, setter and all-args constructor; the no-args
     * constructor still leaves it null.
     */
    @NonNull
    private UUID id;
    private String name;
    private String description;
    private Boolean active;
    private PlanReference plan;
    private List<FormRecipientReference> recipients;

    public Form(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.name = getSafeStringValue(record.get(NAME_FIELD));
        this.description = getSafeStringValue(record.get(DESCRIPTION_FIELD));
        this.active = getSafeBooleanValue(record.get(ACTIVE_FIELD));
        this.plan = getSafeReferenceValue(record.get(PLAN_FIELD), PlanReference.class);
        // The unchecked cast expects the field to hold a list of records; each one becomes a
        // FormRecipientReference.
        this.recipients = toXAvroGenericRecordsList((List<GenericRecord>) record.get(RECIPIENTS_FIELD), FormRecipientReference.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A null plan is written as null rather than dereferenced.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(NAME_FIELD, getName())
                .set(DESCRIPTION_FIELD, getDescription())
                .set(ACTIVE_FIELD, getActive())
                .set(PLAN_FIELD, getPlan() == null ? null : getPlan().getGenericRecord())
                .set(RECIPIENTS_FIELD, toGenericRecordsList(getRecipients()))
                .build();
    }
}
