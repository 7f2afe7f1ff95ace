/*
 * SMS notification shape whose id is a UUID instead of a string, with the other three fields still
 * strings. The GenericRecord constructor reads id through getSafeUUIDValue and the rest through
 * getSafeStringValue, and getGenericRecord writes the same four names back against getSchema();
 * Jackson skips unknown JSON properties.
 */
package com.quabelor.messaging.schema.sms.v2;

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

@Getter @Setter @NoArgsConstructor @AllArgsConstructor @Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class SMSNotification implements XAvroGenericRecord {
    private UUID id;
    private String apiKey;
    private String clientId;
    private String message;

    /**
     * Copies references only; UUID and String are immutable, so the copy shares no mutable state
     * with the original.
     */
    public SMSNotification(SMSNotification other) {
        this.id = other.getId();
        this.apiKey = other.getApiKey();
        this.clientId = other.getClientId();
        this.message = other.getMessage();
    }

    public SMSNotification(GenericRecord other) {
        this.id = getSafeUUIDValue(other.get("id"));
        this.apiKey = getSafeStringValue(other.get("apiKey"));
        this.clientId = getSafeStringValue(other.get("clientId"));
        this.message = getSafeStringValue(other.get("message"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("apiKey", getApiKey())
                .set("clientId", getClientId())
                .set("message", getMessage())
                .build();
    }
}
