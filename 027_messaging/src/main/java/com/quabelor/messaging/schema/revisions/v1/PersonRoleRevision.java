/*
 * Wraps one PersonRole in a revision whose id, time, sequence, operation and author go through
 * RevisionBase, and converts it to and from an Avro GenericRecord under the "personRole" field.
 * The record constructor and getGenericRecord both let the base deal with its own fields first,
 * then read or add the nested person-role record.
 */
package com.quabelor.messaging.schema.revisions.v1;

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

@Getter
@Setter
@RequiredArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class PersonRoleRevision extends RevisionBase {
    private static final String PERSON_ROLE_FIELD = "personRole";

    @NonNull
    private PersonRole personRole;

    @Builder
    public PersonRoleRevision(
            UUID id,
            Date at,
            Long sequence,
            Operation operation,
            PersonReference by,
            @NonNull PersonRole personRole) {

        super(id, at, sequence, operation, by);
        this.personRole = personRole;
    }

    /**
     * Shares the same PersonRole object as other instead of copying it.
     */
    public PersonRoleRevision(@NonNull PersonRoleRevision other) {
        super(other);
        personRole = other.getPersonRole();
    }

    public PersonRoleRevision(@NonNull GenericRecord record) {
        super(record);
        personRole = new PersonRole((GenericRecord) record.get(PERSON_ROLE_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // getPersonRole() is dereferenced directly, so the field must be set before this is
        // called.
        return getGenericRecordBuilder()
                .set(PERSON_ROLE_FIELD, getPersonRole().getGenericRecord())
                .build();
    }
}
