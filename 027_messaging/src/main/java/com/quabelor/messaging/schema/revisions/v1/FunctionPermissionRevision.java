/*
 * Wraps a FunctionPermission as a revision and maps it to and from an Avro record. The base class
 * handles the common revision fields, and the permission is stored as a nested record. Every
 * constructor sets functionPermission, whether the revision comes from the builder, a copy, a
 * decoded record or the generated required-args constructor.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FunctionPermissionRevision extends RevisionBase {

    /**
     * Reading and writing use the same key, so records produced here decode through the record
     * constructor.
     */
    private static final String FUNCTION_PERMISSION_FIELD = "functionPermission";

    @NonNull
    FunctionPermission functionPermission;

    @Builder
    public FunctionPermissionRevision(UUID id,
                                      Date at,
                                      Long sequence,
                                      Operation operation,
                                      com.quabelor.messaging.schema.revisions.v2.PersonReference by,
                                      @NonNull FunctionPermission functionPermission) {
        super(id, at, sequence, operation, by);
        this.functionPermission = functionPermission;
    }

    /**
     * Shares the same FunctionPermission instance with the source, so edits to its permissions
     * list show in both revisions.
     */
    public FunctionPermissionRevision(@NonNull FunctionPermissionRevision other) {
        super(other);
        this.functionPermission = other.getFunctionPermission();
    }

    public FunctionPermissionRevision(@NonNull GenericRecord record) {
        super(record);
        this.functionPermission = new FunctionPermission((GenericRecord) record.get(FUNCTION_PERMISSION_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Hands nested serialization to FunctionPermission.getGenericRecord, which writes null for
        // a missing function or permissions list rather than failing.
        return getGenericRecordBuilder().set(FUNCTION_PERMISSION_FIELD, getFunctionPermission().getGenericRecord()).build();
    }
}
