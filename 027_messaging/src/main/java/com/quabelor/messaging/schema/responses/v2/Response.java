/*
 * Holds one v2 response to a notification and converts it to and from an Avro GenericRecord. It
 * extends the v1 fields with a ResponseSource enum and a map from strings to string lists. Reading
 * uses the inherited getSafe*Value helpers, getSafeReferenceValue for the nested
 * NotificationReference, and converts Avro Utf8 map entries into Strings. getGenericRecord writes
 * the fields into a record built from getSchema(), with received as epoch milliseconds.
 */
package com.quabelor.messaging.schema.responses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.util.Utf8;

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

    private ResponseSource responseSource;
    private NotificationReference notification;
    /**
     * The record constructor leaves this null when the record carries no properties map.
     */
    private Map<String, List<String>> properties;

    /**
     * Copies references, so the copy shares the same Date, NotificationReference and properties
     * map with other, and a change to the map shows in both.
     */
    public Response(final Response other) {
        this.id = other.getId();
        this.received = other.getReceived();
        this.response = other.getResponse();
        this.comment = other.getComment();
        this.callMeAt = other.getCallMeAt();
        this.deviceName = other.getDeviceName();
        this.notification = other.getNotification();
        this.responseSource = other.getResponseSource();
        this.properties = other.getProperties();
    }

    public Response(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.received = getSafeDateValue(record.get("received"));
        this.response = getSafeStringValue(record.get("response"));
        this.comment = getSafeStringValue(record.get("comment"));
        this.callMeAt = getSafeStringValue(record.get("callMeAt"));
        this.deviceName = getSafeStringValue(record.get("deviceName"));
        this.notification = getSafeReferenceValue(record.get("notification"), NotificationReference.class);
        this.responseSource = getSafeEnumValue(ResponseSource.class, record.get("responseSource"));

        // Generic types are erased, so this cast checks only that the value is a Map. Example
        // conversion: {"tags": ["a", null], "x": null} becomes {"tags": ["a", ""], "x": null},
        // because a null array stays null. The Map::putAll combiner is only needed to merge
        // partial results from a parallel stream.
        Map<Utf8, GenericData.Array<Utf8>> avroMap = ((Map<Utf8, GenericData.Array<Utf8>>) record.get("properties"));

        // Convert the Avro Utf8 keys and arrays into plain strings and lists
        if (avroMap != null) {
            // Null keys and null list elements both become ""; keys that end up equal keep one
            // value.
            this.properties = avroMap.entrySet()
                    .stream()
                    .collect(HashMap::new, (m, entry) -> m.put(
                            entry.getKey() == null ? "" : entry.getKey().toString(),
                            (entry.getValue() == null ? null : entry.getValue()
                                    .stream()
                                    .map(val -> val == null ? "" : val.toString())
                                    .collect(Collectors.toList()))), Map::putAll);
        }
    }

    /**
     * received must be set, because getTime() is called on it. A null notification or
     * responseSource is written as null. properties is set as the String-keyed map of Lists,
     * without being converted back to Utf8.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
                .set("id", this.getId())
                .set("received", this.getReceived().getTime())
                .set("response", this.getResponse())
                .set("comment", this.getComment())
                .set("callMeAt", this.getCallMeAt())
                .set("deviceName", this.getDeviceName())
                .set("notification", this.getNotification() == null? null : this.getNotification().getGenericRecord())
                .set("responseSource", this.getResponseSource() == null ? null : getGenericEnum(this.getResponseSource()))
                .set("properties", this.getProperties())
                .build();
    }
}
