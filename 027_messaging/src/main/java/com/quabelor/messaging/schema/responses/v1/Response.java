/*
 * Holds one v1 response to a notification and converts it to and from an Avro GenericRecord. The
 * record constructor reads each field through the inherited getSafe*Value helpers and builds a
 * nested NotificationReference from the notification sub-record. getGenericRecord writes the
 * fields back, turning received into epoch milliseconds and source into a Source enum value.
 */
package com.quabelor.messaging.schema.responses.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@AllArgsConstructor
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
     * Copies references, so the copy shares the same Date and NotificationReference objects with
     * other.
     */
    public Response(final Response other) {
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
        // The notification entry must be present, since the NotificationReference constructor is
        // marked Lombok @NonNull and throws on a null record.
        this.notification = new NotificationReference((GenericRecord) record.get("notification"));
        this.source = getSafeStringValue(record.get("source"));
    }

    /**
     * Needs id, received and notification set, since each is dereferenced. source may be null, but
     * otherwise must exactly match a Source constant name, because Enum.valueOf throws
     * IllegalArgumentException for any other string.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", this.getId().toString())
                .set("received", this.getReceived().getTime())
                .set("response", this.getResponse())
                .set("comment", this.getComment())
                .set("callMeAt", this.getCallMeAt())
                .set("deviceName", this.getDeviceName())
                .set("notification", this.notification.getGenericRecord())
                .set("source", this.getSource() == null ? null
                        : getGenericEnum(Source.valueOf(this.getSource())))
                .build();
    }
}
