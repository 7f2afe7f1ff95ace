package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

/***
 * Revision of a Role ON Role mapping structure
 */
@Getter
@Setter
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class RoleOnRoleRevision extends RevisionBase {
    // constants
    private static final String ROLE_ON_ROLE_FIELD = "roleOnRole";

    @NonNull
    private RoleOnRole roleOnRole;

    /***
     * constructor
     *
     * @param id
     * @param at
     * @param sequence
     * @param operation
     * @param by
     * @param roleOnRole
     */
    @Builder
    public RoleOnRoleRevision(UUID id, Date at, Long sequence, Operation operation, com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull RoleOnRole roleOnRole) {
        super(id, at, sequence, operation, by);
        this.roleOnRole = roleOnRole;
    }

    /***
     * copy constructor
     *
     * @param other
     */
    public RoleOnRoleRevision(@NonNull RoleOnRoleRevision other) {
        super(other);
        // This copies only the reference, so both revisions share one RoleOnRole and a setter call
        // on it is seen by both.
        this.roleOnRole = other.getRoleOnRole();
    }

    /***
     * construct from GenericRecord
     *
     * @param record
     */
    public RoleOnRoleRevision(@NonNull GenericRecord record) {
        super(record);
        // The nested value must itself be a GenericRecord, or the cast throws. A missing or null
        // value fails the @NonNull check in the RoleOnRole constructor.
        this.roleOnRole = new RoleOnRole((GenericRecord)record.get(ROLE_ON_ROLE_FIELD));
    }

    /***
     * convert _this_ into a GenericRecord
     *
     * @return
     */
    @Override
    public GenericRecord getGenericRecord() {
        // The nested mapping is converted to its own record before it is set into the revision
        // record.
        return this.getGenericRecordBuilder()
                .set(ROLE_ON_ROLE_FIELD, this.getRoleOnRole().getGenericRecord())
                .build();
    }
}
