/*
 * Holds one vendor response to a notification, with a status, a receive time and a map from
 * strings to string lists, and converts it to and from an Avro GenericRecord. The record
 * constructor uses the same Utf8-to-String properties conversion as the v2 Response and builds a
 * nested NotificationReference. getGenericRecord writes the fields into a record built from
 * getSchema().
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
public class VendorResponse implements XAvroGenericRecord {
    private UUID id;
    private Date received;
    private VendorResponseStatus status;
    private NotificationReference notification;
    private Map<String, List<String>> properties;

    /**
     * Shares the Date, NotificationReference and properties map with other instead of duplicating
     * them.
     */
    public VendorResponse(final VendorResponse other) {
        this.id = other.getId();
        this.received = other.getReceived();
        this.status = other.getStatus();
        this.notification = other.getNotification();
        this.properties = other.getProperties();
    }

    public VendorResponse(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.received = getSafeDateValue(record.get("received"));
        this.status = getSafeEnumValue(VendorResponseStatus.class, record.get("status"));
        // Unlike Response, this does not use getSafeReferenceValue, so the notification entry must
        // be a non-null record for the Lombok @NonNull constructor.
        this.notification = new NotificationReference((GenericRecord) record.get("notification"));

        // A record without a properties map leaves this field null, not an empty map.
        Map<Utf8, GenericData.Array<Utf8>> avroMap = ((Map<Utf8, GenericData.Array<Utf8>>) record.get("properties"));

        // Convert the Avro Utf8 keys and arrays into plain strings and lists
        if (avroMap != null) {
            // Same conversion as Response: null keys and elements become "", and keys that collide
            // keep one value.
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
     * A null received is replaced by the current clock via System.currentTimeMillis(), so two
     * calls on the same object can write different times; a set Date of 1000 ms writes 1000.
     * notification must be set, because getGenericRecord is called on it directly.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
                .set("id", this.getId())
                .set("received", this.getReceived() == null ? System.currentTimeMillis() : this.getReceived().getTime())
                .set("status", getGenericEnum(this.getStatus()))
                .set("notification", this.notification.getGenericRecord())
                .set("properties", this.getProperties())
                .build();
    }
}
