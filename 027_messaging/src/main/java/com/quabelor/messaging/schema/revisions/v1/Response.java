/*
 * Holds one response tied to a notification: an id, the time it was received, the answer text, a
 * comment, a call-back time, the device and the source. It can be copied, read from an Avro
 * GenericRecord or written back to one, and several fields change form on the way out.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class Response implements XAvroGenericRecord {

    private UUID id;

    private Date received;

    private String response;

    private String comment;

    private String callMeAt;

    private String deviceName;

    private String source;

    private NotificationReference notification;

    /**
     * Copies field by field; the NotificationReference is shared with other, not copied.
     */
    public Response(Response other) {
        this.id = other.getId();
        this.received = other.getReceived();
        this.response = other.getResponse();
        this.comment = other.getComment();
        this.callMeAt = other.getCallMeAt();
        this.deviceName = other.getDeviceName();
        this.notification = other.getNotification();
        this.source = other.getSource();
    }

    public Response(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.received = getSafeDateValue(record.get("received"));
        this.response = getSafeStringValue(record.get("response"));
        this.comment = getSafeStringValue(record.get("comment"));
        this.callMeAt = getSafeStringValue(record.get("callMeAt"));
        this.deviceName = getSafeStringValue(record.get("deviceName"));
        // The notification field is cast to GenericRecord and wrapped, so it must hold a nested
        // record.
        this.notification = new NotificationReference((GenericRecord) record.get("notification"));
        this.source = getSafeStringValue(record.get("source"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // On write, id becomes its string form and received becomes epoch milliseconds, so both
        // must be set, and so must notification. source is held as a plain string but is written
        // as an Avro enum, so it must be null or exactly match a SourceType constant name, or else
        // valueOf throws IllegalArgumentException.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .set("received", getReceived().getTime())
                .set("response", getResponse())
                .set("comment", getComment())
                .set("callMeAt", getCallMeAt())
                .set("deviceName", getDeviceName())
                .set("notification", notification.getGenericRecord())
                .set("source", getSource() == null ? null : getGenericEnum(SourceType.valueOf(getSource())))
                .build();
    }
}
