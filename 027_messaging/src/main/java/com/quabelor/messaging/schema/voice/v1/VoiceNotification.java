/*
 * Holds a UUID id and a String payload and converts them to and from an Avro GenericRecord through
 * the fields named "id" and "payload". It can also be read from JSON by Jackson.
 */
package com.quabelor.messaging.schema.voice.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * When Jackson reads JSON into this class, it skips properties that have no matching field instead
 * of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VoiceNotification implements XAvroGenericRecord {

    private UUID id;

    private String payload;

    public VoiceNotification(VoiceNotification other) {
        this.id = other.getId();
        this.payload = other.getPayload();
    }

    /**
     * XAvroGenericRecordDeserializer calls this by reflection when a record schema's full name
     * equals this class's fully qualified name. Keep the single GenericRecord parameter.
     */
    public VoiceNotification(GenericRecord other) {
        this.id = getSafeUUIDValue(other.get("id"));
        this.payload = getSafeStringValue(other.get("payload"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("payload", getPayload())
                .build();
    }

}
