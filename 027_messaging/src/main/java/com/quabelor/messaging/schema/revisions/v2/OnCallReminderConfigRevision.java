/*
 * Holds one revision of an on-call reminder config (identity, timestamp, author, version,
 * operation and the config itself) and converts it to and from an Avro GenericRecord. Reading and
 * writing go through the XAvroGenericRecord helpers and share the same field-name keys.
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

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
@Deprecated
public class OnCallReminderConfigRevision implements XAvroGenericRecord {

    /**
     * These keys are used both when reading a record and when building one, so the two directions
     * stay aligned on field names.
     */
    private static final String ID = "id";
    private static final String AT = "at";
    private static final String BY = "by";
    private static final String VERSION = "version";
    private static final String OPERATION = "operation";
    private static final String ON_CALL_REMINDER_CONFIG = "onCallReminderConfig";

    private UUID id;
    private Date at;
    private PersonReference by;
    private UUID version;
    private Operation operation;
    private OnCallReminderConfig onCallReminderConfig;

    /**
     * Copies references only: the Date, author and config objects end up shared with the source.
     */
    public OnCallReminderConfigRevision(@NonNull OnCallReminderConfigRevision other) {
        this.id = other.getId();
        this.at = other.getAt();
        this.by = other.getBy();
        this.version = other.version;
        this.operation = other.operation;
        this.onCallReminderConfig = other.getOnCallReminderConfig();
    }

    public OnCallReminderConfigRevision(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID));
        this.at = getSafeDateValue(record.get(AT));
        this.by = getSafeReferenceValue(record.get(BY), PersonReference.class);
        this.version = getSafeUUIDValue(record.get(VERSION));
        this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION));
        // Cast directly without a helper, so a value here that is not a GenericRecord throws
        // ClassCastException.
        this.onCallReminderConfig = new OnCallReminderConfig((GenericRecord) record.get(ON_CALL_REMINDER_CONFIG));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // The timestamp is written as epoch milliseconds. The timestamp and config must be
        // non-null, while a null author is written as null.
        return new GenericRecordBuilder(getSchema())
                .set(ID, getId())
                .set(AT, getAt().getTime())
                .set(BY, getBy() != null ? getBy().getGenericRecord() : null)
                .set(VERSION, getVersion())
                .set(OPERATION, getGenericEnum(getOperation()))
                .set(ON_CALL_REMINDER_CONFIG, getOnCallReminderConfig().getGenericRecord())
                .build();
    }
}
