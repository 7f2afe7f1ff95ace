/*
 * Maps a notification to and from an Avro GenericRecord holding an id, event and recipient
 * references, a creation time, a retry flag and a payload. Each nested reference is built from,
 * and written back as, its own sub-record.
 */
package com.quabelor.messaging.schema.notifications.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Notification implements XAvroGenericRecord {
    @Getter
    @Setter
    private UUID id;

    @Getter
    @Setter
    private EventReference event;

    @Getter
    @Setter
    private DeviceReference recipient;

    @Getter
    @Setter
    private Date created;

    @Getter
    @Setter
    private boolean retry;

    @Getter
    @Setter
    private String payload;

    /**
     * This is a shallow copy: the event, recipient and mutable Date objects are shared with the
     * source. Changing one instance's created Date in place therefore changes the other's.
     */
    public Notification(@NonNull Notification other) {
        this.id = other.getId();
        this.event = other.getEvent();
        this.recipient = other.getRecipient();
        this.created = other.getCreated();
        this.retry = other.isRetry();
        this.payload = other.getPayload();
    }

    public Notification(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        // If the event or recipient sub-record is missing, null reaches the @NonNull reference
        // constructors, which throw NullPointerException.
        this.event = new EventReference((GenericRecord) record.get("event"));
        this.recipient = new DeviceReference((GenericRecord) record.get("recipient"));
        this.created = getSafeDateValue(record.get("created"));
        this.retry = getSafeBooleanValue(record.get("retry"));
        this.payload = getSafeStringValue(record.get("payload"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // The id, event and recipient must all be non-null here. A null created is written as
        // null; otherwise it becomes epoch milliseconds, so a Date 1500 ms after the epoch is
        // written as 1500L.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .set("event", getEvent().getGenericRecord())
                .set("recipient", getRecipient().getGenericRecord())
                .set("created", getCreated() != null ? getCreated().getTime() : null)
                .set("retry", isRetry())
                .set("payload", getPayload())
                .build();
    }
}
