/*
 * Pairs a Shift with revision metadata (id, version, timestamp, author reference and Operation)
 * and maps it to and from an Avro GenericRecord. The record constructor decodes each field through
 * the inherited getSafe helpers and passes the nested "shift" record to the Shift constructor.
 * getGenericRecord reverses this and delegates the nested PersonReference and Shift to their own
 * getGenericRecord.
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

@Deprecated
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ShiftRevision implements XAvroGenericRecord {
    private UUID id;
    private UUID version;
    private Date at;
    private PersonReference by;
    private Operation operation;
    private Shift shift;

    /**
     * Only field references are copied, so the Date, PersonReference and Shift objects are shared
     * with other.
     */
    public ShiftRevision(@NonNull ShiftRevision other) {
        this.id = other.id;
        this.version = other.version;
        this.at = other.at;
        this.by = other.by;
        this.operation = other.operation;
        this.shift = other.shift;
    }

    public ShiftRevision(@NonNull GenericRecord record) {
        this.id = this.getSafeUUIDValue(record.get("id"));
        this.version = this.getSafeUUIDValue(record.get("version"));
        this.at = this.getSafeDateValue(record.get("at"));
        this.by = this.getSafeReferenceValue(record.get("by"), PersonReference.class);
        this.operation = this.<Operation>getSafeEnumValue(Operation.class, record.get("operation"));
        // The nested value is cast to GenericRecord, so a "shift" field holding any other type
        // fails with ClassCastException.
        this.shift = new Shift((GenericRecord)record.get("shift"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // "by" may be null here, but "at" and "shift" are dereferenced directly and must be
        // non-null; "at" is written as epoch milliseconds.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("version", getVersion())
                .set("at", getAt().getTime())
                .set("by", getBy() != null ? getBy().getGenericRecord() : null)
                .set("operation", getGenericEnum(getOperation()))
                .set("shift", this.shift.getGenericRecord())
                .build();
    }
}
