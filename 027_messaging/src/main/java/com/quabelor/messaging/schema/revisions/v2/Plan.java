/*
 * Converts a plan's id, name and description between this object and an Avro GenericRecord: the
 * record constructor reads each through the XAvroGenericRecord getSafe helpers, and
 * getGenericRecord writes them back under the same field constants with getSchema().
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * A plan (application) of the organization. Has the fields of the v1 Plan, so a v1 PlanRevision
 * reads as a v2 one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Plan implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";

    /**
     * Lombok null-checks id in the setter, builder and all-args constructor, throwing
     * NullPointerException; the record constructor adds no check of its own.
     */
    @NonNull
    private UUID id;
    private String name;
    private String description;

    public Plan(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.name = getSafeStringValue(record.get(NAME_FIELD));
        this.description = getSafeStringValue(record.get(DESCRIPTION_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(NAME_FIELD, getName())
                .set(DESCRIPTION_FIELD, getDescription())
                .build();
    }
}
