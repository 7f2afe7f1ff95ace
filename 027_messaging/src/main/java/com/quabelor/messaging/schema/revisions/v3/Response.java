/*
 * Holds a reply record (reply text, comment, call-back value, device, language, source type, and
 * references to a notification, event and recipient) and converts it to and from an Avro
 * GenericRecord. The GenericRecord constructor reads each field through the inherited getSafe
 * helpers and rebuilds the properties from Avro Utf8 values. getGenericRecord writes the same
 * field names back, nesting each reference as its own record. Properties can also be exchanged as
 * JSON through mapToJson and mapFromJson.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.NotificationReference;
import com.quabelor.messaging.schema.revisions.v2.RecipientReference;
import com.quabelor.messaging.schema.revisions.v2.ResponseSourceType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.util.Utf8;

@Data
@Builder
@EqualsAndHashCode
@AllArgsConstructor
public class Response implements XAvroGenericRecord {

    /**
     * Lombok checks for a null id only in the generated all-args constructor, builder and setter;
     * the copy and GenericRecord constructors assign it without that check.
     */
    @NonNull private UUID id;
    /**
     * Written to Avro as epoch milliseconds, so it must be set before getGenericRecord is called.
     */
    private Date received;

    private String response;
    private String comment;
    private String callMeAt;
    private String deviceName;
    private String language;

    private ResponseSourceType responseSourceType;

    private NotificationReference notification;
    private EventReference        event;
    private RecipientReference    recipient;

    private Map<String, List<String>> properties;

    /**
     * Shallow copy: the nested references and the properties map are the same objects as in other,
     * so changing the map through either instance affects both.
     */
    public Response(Response other) {
        id = other.getId();
        received = other.getReceived();
        response = other.getResponse();
        comment = other.getComment();
        callMeAt = other.getCallMeAt();
        deviceName = other.getDeviceName();
        language = other.getLanguage();
        responseSourceType = other.getResponseSourceType();
        notification = other.getNotification();
        event = other.getEvent();
        recipient = other.getRecipient();
        properties = other.getProperties();
    }

    public Response(GenericRecord genericRecord) {
        id = getSafeUUIDValue(genericRecord.get("id"));
        received = getSafeDateValue(genericRecord.get("received"));
        response = getSafeStringValue(genericRecord.get("response"));
        comment = getSafeStringValue(genericRecord.get("comment"));
        callMeAt = getSafeStringValue(genericRecord.get("callMeAt"));
        deviceName = getSafeStringValue(genericRecord.get("deviceName"));
        language = getSafeStringValue(genericRecord.get("language"));
        responseSourceType = getSafeEnumValue(ResponseSourceType.class, genericRecord.get("responseSourceType"));
        notification = getSafeReferenceValue(genericRecord.get("notification"), NotificationReference.class);
        event = getSafeReferenceValue(genericRecord.get("event"), EventReference.class);
        recipient = getSafeReferenceValue(genericRecord.get("recipient"), RecipientReference.class);

        // Avro delivers the properties as Utf8 keys mapped to arrays of Utf8; convert them to plain strings
        final Map<Utf8, GenericData.Array<Utf8>> map = (Map<Utf8, GenericData.Array<Utf8>>) genericRecord.get("properties");
        // The unchecked cast expects a map or null; on null, properties keeps its default of null
        // rather than becoming an empty map.
        if (map != null) {
            // Null keys and null list items become "", but a null array stays a null list, so
            // {null: ["a", null]} yields {"": ["a", ""]}. Keys that convert to the same string
            // collapse, and the later entry in iteration order wins.
            properties = map.entrySet()
                    .stream()
                    .collect(HashMap::new, (m, entry) -> m.put(entry.getKey() == null ? "" : entry.getKey().toString(),
                                              entry.getValue() == null ? null : entry.getValue()
                                                      .stream()
                                                      .map(item -> item == null ? "" : item.toString())
                                                      .collect(Collectors.toList())), Map::putAll);
        }
    }

    /**
     * A null map gives null rather than JSON, which keeps "no properties" distinct from an empty
     * object.
     */
    public String getPropertiesAsJson() {
        return properties == null ? null : mapToJson(properties);
    }

    public void setProperties(Map<String, List<String>> properties){
        this.properties = properties;
    }

    /**
     * Null clears the map; otherwise mapFromJson parses the text into the same String-to-list
     * shape that getPropertiesAsJson writes out.
     */
    public void setProperties(String properties) {
        this.properties = properties == null ? null : XAvroGenericRecord.mapFromJson(properties);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Field names must match the schema from getSchema, because GenericRecordBuilder rejects
        // unknown fields. A null reference stays null. Properties go in as the Java map of
        // strings, not converted back to Utf8.
        return new GenericRecordBuilder(getSchema()).set("id", getId())
                                                    .set("received", getReceived().getTime())
                                                    .set("response", getResponse())
                                                    .set("comment", getComment())
                                                    .set("callMeAt", getCallMeAt())
                                                    .set("deviceName", getDeviceName())
                                                    .set("language", getLanguage())
                                                    .set("responseSourceType",
                                                         getResponseSourceType() == null ? null : getGenericEnum(getResponseSourceType()))
                                                    .set("notification", getNotification() == null ? null : getNotification().getGenericRecord())
                                                    .set("event", getEvent() == null ? null : getEvent().getGenericRecord())
                                                    .set("recipient", getRecipient() == null ? null : getRecipient().getGenericRecord())
                                                    .set("properties", getProperties())
                                                    .build();
    }
}
