/*
 * Holds one vendor response UUID and converts it between this object and an Avro GenericRecord
 * built from getSchema(). It is the nested response value carried by the vendor response audit.
 */
package com.quabelor.messaging.schema.audits.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class VendorResponseReference implements XAvroGenericRecord {
    private UUID id;

    public VendorResponseReference(@NonNull VendorResponseReference other) {
        id = other.getId();
    }

    /**
     * Reads only the id field; any other fields in the incoming record are ignored.
     */
    public VendorResponseReference(@NonNull GenericRecord in) {
        id = getSafeUUIDValue(in.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return (new GenericRecordBuilder(getSchema())).set("id", getId()).build();
    }
}
