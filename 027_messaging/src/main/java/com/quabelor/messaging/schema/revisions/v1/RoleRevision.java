/*
 * Wraps a Role in a revision record: the base class carries the shared revision fields, and this
 * class adds the role, nested under the key "role", when building from or converting to an Avro
 * GenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class RoleRevision extends RevisionBase {
    // constants
    private static final String ROLE_FIELD = "role";

    /**
     * Lombok's NonNull makes the generated setter and all-args constructor reject a null role.
     */
    @NonNull
    private Role role;

    /***
     * constructor
     *
     * @param id
     * @param at
     * @param sequence
     * @param operation
     * @param by
     * @param role
     */

    @Builder
    public RoleRevision(UUID id, Date at, Long sequence, Operation operation, com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull Role role) {
        super(id, at, sequence, operation, by);
        this.role = role;
    }

    /***
     * copy constructor
     *
     * @param other
     */
    public RoleRevision(@NonNull RoleRevision other) {
        super(other);
        // Only the reference is copied, so the copy and the original share one Role instance.
        this.role = other.getRole();
    }

    /***
     * construct from GenericRecord
     *
     * @param record
     */
    public RoleRevision(@NonNull GenericRecord record) {
        super(record);
        // The nested value must be a GenericRecord; anything else fails the cast with a
        // ClassCastException.
        this.role = new Role((GenericRecord)record.get(ROLE_FIELD));
    }

    /***
     * convert _this_ into a GenericRecord
     *
     * @return
     */
    @Override
    public GenericRecord getGenericRecord() {
        // Starts from the base class's builder and adds the role's own record as the nested role
        // field.
        return this.getGenericRecordBuilder()
                .set(ROLE_FIELD, this.getRole().getGenericRecord())
                .build();
    }
}
