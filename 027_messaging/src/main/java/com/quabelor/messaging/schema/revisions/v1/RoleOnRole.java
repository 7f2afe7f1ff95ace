/*
 * Holds one role-on-role mapping (a source role id, a target role id and six boolean permission
 * flags) and converts it to and from an Avro GenericRecord. The GenericRecord constructor reads
 * each field by key through the interface's safe-value helpers. getGenericRecord writes the same
 * keys into a builder for getSchema(), so both directions share one set of field names. The copy
 * constructor copies every field one by one.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/***
 * ROLE ON ROLE Mapping Structure
 */
@Getter
@Setter
@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Builder
public class RoleOnRole implements XAvroGenericRecord {

    /**
     * Avro field names shared by the reading constructor and getGenericRecord; each must match a
     * field in the schema returned by getSchema, because GenericRecordBuilder.set rejects a name
     * the schema does not have.
     */
    private static final String SOURCE_ROLE_ID = "sourceRoleId";
    private static final String TARGET_ROLE_ID = "targetRoleId";
    private static final String CAN_ASSIGN_ROLE = "canAssignRole";
    private static final String CAN_EDIT_PERSON = "canEditPerson";
    private static final String CAN_DELETE_PERSON = "canDeletePerson";
    private static final String CAN_VIEW_PERSON = "canViewPerson";
    private static final String CAN_USE_PERSON = "canUsePerson";
    private static final String CAN_MANAGE_SUBSCRIPTIONS = "canManageSubscriptions";

    /**
     * The two role ids identify the mapping; the six flags below are primitive booleans, so they
     * default to false and can never be null.
     */
    private UUID sourceRoleId;
    private UUID targetRoleId;
    private boolean canAssignRole;
    private boolean canEditPerson;
    private boolean canDeletePerson;
    private boolean canViewPerson;
    private boolean canUsePerson;
    private boolean canManageSubscriptions;

    /***
     * copy constructor
     *
     * @param other
     */
    public RoleOnRole(@NonNull RoleOnRole other) {
        // UUID is immutable, so copying the references is enough to give the copy ids that cannot
        // change under it.
        this.sourceRoleId = other.getSourceRoleId();
        this.targetRoleId = other.getTargetRoleId();
        this.canAssignRole = other.isCanAssignRole();
        this.canEditPerson = other.isCanEditPerson();
        this.canDeletePerson = other.isCanDeletePerson();
        this.canViewPerson = other.isCanViewPerson();
        this.canUsePerson = other.isCanUsePerson();
        this.canManageSubscriptions = other.isCanManageSubscriptions();
    }

    /***
     * construct from GenericRecord
     *
     * @param record
     */
    public RoleOnRole(@NonNull GenericRecord record) {
        // Each raw Avro value goes through an inherited helper instead of a direct cast, so the
        // conversion to the Java type happens in one place per type.
        this.sourceRoleId = getSafeUUIDValue(record.get(SOURCE_ROLE_ID));
        this.targetRoleId = getSafeUUIDValue(record.get(TARGET_ROLE_ID));
        this.canAssignRole = getSafeBooleanValue(record.get(CAN_ASSIGN_ROLE));
        this.canEditPerson = getSafeBooleanValue(record.get(CAN_EDIT_PERSON));
        this.canDeletePerson = getSafeBooleanValue(record.get(CAN_DELETE_PERSON));
        this.canViewPerson = getSafeBooleanValue(record.get(CAN_VIEW_PERSON));
        this.canUsePerson = getSafeBooleanValue(record.get(CAN_USE_PERSON));
        this.canManageSubscriptions = getSafeBooleanValue(record.get(CAN_MANAGE_SUBSCRIPTIONS));
    }

    /***
     * convert _this_ into a GenericRecord
     *
     * @return
     */
    @Override
    public GenericRecord getGenericRecord() {
        // Builds a new record on each call and sets all eight fields explicitly, so build() needs
        // no schema defaults for them.
        return new GenericRecordBuilder(this.getSchema())
            .set(SOURCE_ROLE_ID, this.getSourceRoleId())
            .set(TARGET_ROLE_ID, this.getTargetRoleId())
            .set(CAN_ASSIGN_ROLE, this.isCanAssignRole())
            .set(CAN_EDIT_PERSON, this.isCanEditPerson())
            .set(CAN_DELETE_PERSON, this.isCanDeletePerson())
            .set(CAN_VIEW_PERSON, this.isCanViewPerson())
            .set(CAN_USE_PERSON, this.isCanUsePerson())
            .set(CAN_MANAGE_SUBSCRIPTIONS, this.isCanManageSubscriptions())
            .build();
    }
}
