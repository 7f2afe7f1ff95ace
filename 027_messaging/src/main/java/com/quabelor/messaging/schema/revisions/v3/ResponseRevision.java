/*
 * Pairs a v3 Response with RevisionBase's revision fields and converts the pair to and from an
 * Avro GenericRecord; the builder and record constructors both set the base before the response,
 * and getGenericRecord adds the response as a nested record to RevisionBase's builder.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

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

/**
 * Revision of a v3 Response on the shared revision fields of RevisionBase (id, at, sequence,
 * operation, by).
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class ResponseRevision extends RevisionBase {
    private static final String RESPONSE_FIELD = "response";

    /**
     * Lombok's one-argument constructor and setter reject null, but after the no-argument
     * constructor getGenericRecord fails until it is set.
     */
    @NonNull
    private Response response;

    @Builder
    public ResponseRevision(final UUID id, final Date at, final Long sequence, final Operation operation, final PersonReference by, @NonNull final Response response) {
        super(id, at, sequence, operation, by);
        this.response = response;
    }

    public ResponseRevision(@NonNull final GenericRecord record) {
        super(record);
        // The field is cast straight to GenericRecord, so any other value type there throws
        // ClassCastException.
        this.response = new Response((GenericRecord) record.get(RESPONSE_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(RESPONSE_FIELD, getResponse().getGenericRecord())
                .build();
    }
}
