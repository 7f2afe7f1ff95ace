/*
 * Pairs a function reference with a list of permission references and converts both to and from
 * Avro records. getIds flattens the list into permission ids. Either field may be null, and
 * getGenericRecord writes null for a null field instead of failing.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@ToString
public class FunctionPermission implements XAvroGenericRecord {

    private static final String FUNCTION = "function";
    private static final String PERMISSIONS = "permissions";
    private FunctionReference function;
    private List<PermissionReference> permissions;

    /**
     * The copy shares both the function and the permissions list itself, so a change to the list
     * through either object shows in both.
     */
    public FunctionPermission(@NonNull FunctionPermission other) {
        this.function = other.getFunction();
        this.permissions = other.getPermissions();
    }

    /**
     * The permissions value is cast to a list of GenericRecord without a type check and passed to
     * toXAvroGenericRecordsList with PermissionReference as the target type.
     */
    public FunctionPermission(@NonNull GenericRecord record) {
        this.function = getSafeReferenceValue(record.get(FUNCTION), FunctionReference.class);
        //noinspection unchecked
        this.permissions = toXAvroGenericRecordsList((List<GenericRecord>) record.get(PERMISSIONS), PermissionReference.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(FUNCTION, getFunction() == null ? null : getFunction().getGenericRecord())
                .set(PERMISSIONS, getPermissions() == null ? null : toGenericRecordsList(getPermissions()))
                .build();
    }

    /**
     * Returns an empty list when permissions is null. Otherwise it returns the ids in list order,
     * so permissions p1 then p2 give p1's id then p2's id.
     */
    public List<String> getIds() {
        if (permissions == null) {
            return Collections.emptyList();
        }

        return permissions.stream()
                .map(PermissionReference::getId)
                .collect(Collectors.toList());
    }
}
