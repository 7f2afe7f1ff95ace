/*
 * Avro-backed SMS notification with four string fields, also deserialisable from JSON with unknown
 * properties ignored. The GenericRecord constructor reads each field by name and getGenericRecord
 * writes the same four names back against getSchema(), so the two name lists must stay in step.
 */
package com.quabelor.messaging.schema.sms.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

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
    private String id;
    private String apiKey;
    private String clientId;
    private String message;

    /**
     * Field-by-field copy; the fields are immutable strings, so the copy shares no mutable state
     * with the original.
     */
    public SMSNotification(SMSNotification other) {
        this.id = other.getId();
        this.apiKey = other.getApiKey();
        this.clientId = other.getClientId();
        this.message = other.getMessage();
    }

    public SMSNotification(GenericRecord other) {
        // Here id stays a plain string, unlike the UUID id of the v2 notification.
        this.id = getSafeStringValue(other.get("id"));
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
