/*
 * Holds one response with its source, device, linked notification and multi-valued properties, and
 * converts it to and from an Avro GenericRecord. The record constructor turns Avro Utf8 keys and
 * arrays into Java strings and lists, and getGenericRecord writes the fields back under the same
 * keys. Properties can also be set or read as JSON through the interface's helpers.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.util.Utf8;

@Data
@Builder
@AllArgsConstructor
public class Response implements XAvroGenericRecord {

  /**
   * Lombok checks this for null only in its generated constructor, builder and setter; the two
   * hand-written constructors below do not.
   */
  @NonNull
  private UUID id;

  private Date received;
  private String response;
  private String comment;
  private String callMeAt;
  private String deviceName;
  private ResponseSourceType responseSourceType;
  private NotificationReference notification;
  private Map<String, List<String>> properties;

  /**
   * Shallow copy: the notification and the properties map are shared with the source, so changes
   * to the map show in both.
   */
  public Response(Response other) {
    id = other.getId();
    received = other.getReceived();
    response = other.getResponse();
    comment = other.getComment();
    callMeAt = other.getCallMeAt();
    deviceName = other.getDeviceName();
    responseSourceType = other.getResponseSourceType();
    notification = other.getNotification();
    properties = other.getProperties();
  }

  public Response(GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
    received = getSafeDateValue(record.get("received"));
    response = getSafeStringValue(record.get("response"));
    comment = getSafeStringValue(record.get("comment"));
    callMeAt = getSafeStringValue(record.get("callMeAt"));
    deviceName = getSafeStringValue(record.get("deviceName"));
    responseSourceType =
        getSafeEnumValue(ResponseSourceType.class, record.get("responseSourceType"));
    notification =
        getSafeReferenceValue(record.get("notification"), NotificationReference.class);
    // Unchecked cast; when the record has no properties, the field stays null.
    Map<Utf8, GenericData.Array<Utf8>> avroMap = (Map<Utf8, GenericData.Array<Utf8>>) record.get("properties");
    if (avroMap != null) {
      // The three-argument collect into a HashMap accepts null values, which Collectors.toMap
      // would reject; null keys and null list items become "" and null lists stay null, so {a: [x,
      // null]} becomes {a: ["x", ""]}.
      properties = avroMap.entrySet().stream().collect(HashMap::new,
              (m, e) -> m.put(e.getKey() == null ? "" : e.getKey().toString(),
                      e.getValue() == null ? null : e.getValue().stream().map(l -> l == null ? "" : l.toString()).collect(
                              Collectors.toList())), Map::putAll);
    }
  }

  public String getPropertiesAsJson() {
    return properties == null ? null : mapToJson(properties);
  }

  public void setProperties(Map<String, List<String>> properties) {
    this.properties = properties;
  }

  public void setProperties(String serializedProperties) {
    properties = serializedProperties == null ? null : XAvroGenericRecord.mapFromJson(serializedProperties);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // received must be non-null here, since it is written as epoch milliseconds through getTime;
    // the enum and notification are null-guarded.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId())
        .set("received", getReceived().getTime())
        .set("response", getResponse())
        .set("comment", getComment())
        .set("callMeAt", getCallMeAt())
        .set("deviceName", getDeviceName())
        .set(
            "responseSourceType",
            getResponseSourceType() == null
                ? null
                : getGenericEnum(getResponseSourceType()))
        .set(
            "notification", getNotification() == null ? null : getNotification().getGenericRecord())
        .set("properties", getProperties())
        .build();
  }
}
