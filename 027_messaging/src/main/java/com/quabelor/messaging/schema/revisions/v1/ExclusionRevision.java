/*
 * Wraps an Exclusion as a revision and converts it to and from an Avro GenericRecord. The base
 * class handles the id, time, sequence, operation and author, and the exclusion travels as a
 * nested record under one field.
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
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;

/**
 * Revision carrying an Exclusion
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@RequiredArgsConstructor
@NoArgsConstructor
@ToString
public class ExclusionRevision extends RevisionBase {

    /**
     * Reading and writing use the same key, so a record made by getGenericRecord can be read back
     * by the record constructor.
     */
    private static final String EXCLUSION_FIELD = "exclusion";

    @NonNull
    private Exclusion exclusion;

    @Builder
    public ExclusionRevision(UUID id, Date at, Long sequence, Operation operation,
            com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull Exclusion exclusion) {
        super(id, at, sequence, operation, by);
        this.exclusion = exclusion;
    }

    /**
     * Copies the base fields through super and shares the same Exclusion object with the source
     * instead of copying it.
     */
    public ExclusionRevision(@NonNull ExclusionRevision other) {
        super(other);
        this.exclusion = other.exclusion;
    }

    public ExclusionRevision(@NonNull GenericRecord record) {
        super(record);
        this.exclusion = new Exclusion((GenericRecord) record.get(EXCLUSION_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder().set(EXCLUSION_FIELD, exclusion.getGenericRecord()).build();
    }
}
