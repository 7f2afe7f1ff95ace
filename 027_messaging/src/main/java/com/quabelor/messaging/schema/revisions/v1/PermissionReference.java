/*
 * Maps a permission id between this Lombok bean and a one-field Avro GenericRecord; the id is read
 * through the string helper rather than the UUID helper the other references use.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Refers to a permission by its id, which is the permission's key text rather than a UUID.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class PermissionReference implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";

    private String id;

    public PermissionReference(@NonNull GenericRecord record) {
        this.id = getSafeStringValue(record.get(ID_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .build();
    }
}
