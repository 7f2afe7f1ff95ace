/*
 * Holds an audit entry for a received response (an id, a timestamp, the acting person reference
 * and the response reference) and converts it to and from an Avro GenericRecord. Reading goes
 * field by field through the inherited getSafe helpers. Writing builds a record against
 * getSchema() and nests each reference's own record.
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
public class ResponseReceivedAudit implements XAvroGenericRecord {
    private UUID id;
    private Date at;
    private PersonReference by;
    private ResponseReference response;

    /**
     * Copies field references only, so the Date and both reference objects are shared with the
     * source audit.
     */
    public ResponseReceivedAudit(ResponseReceivedAudit other) {
        id = other.getId();
        at = other.getAt();
        by = other.getBy();
        response = other.getResponse();
    }

    public ResponseReceivedAudit(GenericRecord in) {
        id = getSafeUUIDValue(in.get("id"));
        at = getSafeDateValue(in.get("at"));
        by = getSafeReferenceValue(in.get("by"), PersonReference.class);
        response = getSafeReferenceValue(in.get("response"), ResponseReference.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A null at is replaced by the clock at call time, so two calls on the same unstamped
        // object can write different timestamps; null references are written as null.
        return (new GenericRecordBuilder(getSchema())).set("id", getId())
            .set("at", (getAt() != null) ? getAt().getTime() : System.currentTimeMillis())
            .set("by", getBy() == null ? null : getBy().getGenericRecord())
            .set("response", getResponse() == null ? null : getResponse().getGenericRecord())
            .build();
    }
}
