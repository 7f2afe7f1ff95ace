/*
 * Wraps a Form as a revision that can be built with the builder, copied, or decoded from an Avro
 * record. When it is serialized, the base class supplies the common revision fields and the form
 * is nested under one key.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@RequiredArgsConstructor
@NoArgsConstructor
public class FormRevision extends RevisionBase {
    private static final String FORM_FIELD = "form";

    @NonNull
    private Form form;

    @Builder
    public FormRevision(UUID id, Date at, Long sequence, Operation operation,
            com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull Form form) {
        super(id, at, sequence, operation, by);
        this.form = form;
    }

    /**
     * Makes a shallow copy: the base fields go through super, and the new revision points at the
     * same Form instance as the source.
     */
    public FormRevision(@NonNull FormRevision other) {
        super(other);
        this.form = other.getForm();
    }

    public FormRevision(@NonNull GenericRecord record) {
        super(record);
        this.form = new Form((GenericRecord) record.get(FORM_FIELD));
    }

    /**
     * Starts from the base builder, which carries the common fields, then adds the nested form
     * record under the same key the record constructor reads.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(FORM_FIELD, getForm().getGenericRecord())
                .build();
    }
}
