/*
 * Converts a vendor response between this object and an Avro GenericRecord. The record constructor
 * reads id, received time, status and notification reference through the XAvroGenericRecord
 * helpers, then rebuilds the properties map with String keys; getGenericRecord writes every field
 * back against getSchema().
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * State of a vendor's report on a notification, as the v2 vendorresponses VendorResponse carries
 * it (the vendor's details in a map of lists); the status is kept as the status name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VendorResponse implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String RECEIVED_FIELD = "received";
    private static final String STATUS_FIELD = "status";
    private static final String NOTIFICATION_FIELD = "notification";
    private static final String PROPERTIES_FIELD = "properties";

    /**
     * Lombok checks this only in generated code such as the builder; the record constructor
     * assigns whatever getSafeUUIDValue returns.
     */
    @NonNull
    private UUID id;
    private Date received;
    private String status;
    private NotificationReference notification;
    private Map<String, List<String>> properties;

    public VendorResponse(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.received = getSafeDateValue(record.get(RECEIVED_FIELD));
        this.status = getSafeStringValue(record.get(STATUS_FIELD));
        this.notification = getSafeReferenceValue(record.get(NOTIFICATION_FIELD), NotificationReference.class);
        // Avro gives Utf8 keys and values; they become Strings here.
        final Map<Object, List<Object>> avroMap = (Map<Object, List<Object>>) record.get(PROPERTIES_FIELD);
        // A missing map stays null rather than becoming empty. The three-argument collect fills a
        // fresh HashMap, with putAll as the merge step; an Avro entry with Utf8 key k becomes
        // String key "k" mapped to getSafeStringList's result. Keys that give the same string keep
        // the later entry.
        this.properties = avroMap == null ? null : avroMap.entrySet().stream()
                .collect(HashMap::new, (m, e) -> m.put(
                        e.getKey().toString(),
                        getSafeStringList(e.getValue())), Map::putAll);
    }

    /**
     * received goes out as epoch milliseconds, notification as a nested record, and properties as
     * the Java map of String lists; null fields stay null.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(RECEIVED_FIELD, getReceived() == null ? null : getReceived().getTime())
                .set(STATUS_FIELD, getStatus())
                .set(NOTIFICATION_FIELD, getNotification() == null ? null : getNotification().getGenericRecord())
                .set(PROPERTIES_FIELD, getProperties())
                .build();
    }
}
