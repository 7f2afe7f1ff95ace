/*
 * Holds one vendor response with its id, timestamp and optional author, and converts it to and
 * from an Avro GenericRecord. The record constructor decodes "by" and "response" through
 * getSafeReferenceValue with their target classes, and getGenericRecord serializes each of them
 * through its own getGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VendorResponseRevision implements XAvroGenericRecord {
    private UUID id;
    private Date at;
    private PersonReference by; // May be unknown
    private VendorResponse response;

    /**
     * This is a shallow copy: the Date, PersonReference and VendorResponse instances are shared
     * with other.
     */
    public VendorResponseRevision(@NonNull VendorResponseRevision other) {
        this.id = other.getId();
        this.at = other.getAt();
        this.by = other.getBy();
        this.response = other.getResponse();
    }

    public VendorResponseRevision(@NonNull GenericRecord record) {
        this.id = this.getSafeUUIDValue(record.get("id"));
        this.at = this.getSafeDateValue(record.get("at"));
        this.by = this.getSafeReferenceValue(record.get("by"), PersonReference.class);
        this.response = this.getSafeReferenceValue(record.get("response"), VendorResponse.class);
    }

    /**
     * With the time fallback, serializing an instance that has no timestamp twice can yield two
     * different "at" values. "by" may be null, but "response" is dereferenced and must be
     * non-null.
     */
    @Override
    public GenericRecord getGenericRecord() {
        // A missing timestamp is written as the current time
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("at", getAt() == null ? System.currentTimeMillis() : getAt().getTime())
                .set("by", getBy() == null ? null : getBy().getGenericRecord())
                .set("response", getResponse().getGenericRecord())
                .build();
    }
}
