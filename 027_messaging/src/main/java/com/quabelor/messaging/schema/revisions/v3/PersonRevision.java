/*
 * Pairs a v3 Person with the revision id, time, sequence, operation and author kept by
 * RevisionBase, and converts both to and from an Avro GenericRecord, with the person nested as a
 * sub-record.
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
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PersonRevision extends RevisionBase {
    /**
     * Used by both the reading constructor and getGenericRecord, so both use the same field name.
     */
    private static final String PERSON_FIELD = "person";

    @NonNull
    @Getter
    @Setter
    private Person person;

    public PersonRevision(@NonNull Person person) {
        this.person = person;
    }

    @Builder
    public PersonRevision(
        UUID id, 
        Date at, 
        Long sequence, 
        Operation operation, 
        PersonReference by,
        @NonNull Person person
    ) {
        super(id, at, sequence, operation, by);
        this.person = person;
    }

    public PersonRevision(@NonNull PersonRevision other) {
        super(other);
        this.person = other.person;
    }

    public PersonRevision(@NonNull GenericRecord record) {
        super(record);
        // A record without a person field yields null here, which Person's @NonNull constructor
        // parameter rejects with NullPointerException.
        this.person = new Person((GenericRecord)record.get(PERSON_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Starts from the base builder that already holds the revision fields.
        return super
            .getGenericRecordBuilder()
            .set(PERSON_FIELD, this.getPerson().getGenericRecord())
            .build();
    }

    public static PersonRevisionBuilder builder() {
        return new PersonRevisionBuilder();
    }
}
