/*
 * Records that a vendor response was received: the id, timestamp, acting person and vendor
 * response reference, mapped to and from an Avro GenericRecord. The reading constructor resolves
 * each nested reference through getSafeReferenceValue with its concrete class. getGenericRecord
 * reverses this by asking each non-null reference for its own record.
 */
package com.quabelor.messaging.schema.audits.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class VendorResponseReceivedAudit implements XAvroGenericRecord {
    private UUID id;
    private Date at;
    private PersonReference by;
    private VendorResponseReference response;

    /**
     * Shallow copy: the new audit shares the Date and reference instances with the source.
     */
    public VendorResponseReceivedAudit(VendorResponseReceivedAudit other) {
        id = other.getId();
        at = other.getAt();
        by = other.getBy();
        response = other.getResponse();
    }

    public VendorResponseReceivedAudit(GenericRecord in) {
        id = getSafeUUIDValue(in.get("id"));
        at = getSafeDateValue(in.get("at"));
        by = getSafeReferenceValue(in.get("by"), PersonReference.class);
        response =
            getSafeReferenceValue(in.get("response"), VendorResponseReference.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A missing at is written as System.currentTimeMillis() at serialization time rather than
        // null, while null person or response references stay null.
        return (new GenericRecordBuilder(getSchema())).set("id", getId())
            .set("at", (getAt() != null) ? getAt().getTime() : System.currentTimeMillis())
            .set("by", getBy() == null ? null : getBy().getGenericRecord())
            .set("response", getResponse() == null ? null : getResponse().getGenericRecord())
            .build();
    }

}
