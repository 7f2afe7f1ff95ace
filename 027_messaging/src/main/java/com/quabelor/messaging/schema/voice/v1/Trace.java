/*
 * Holds a UUID id and a String payload and converts them to and from an Avro GenericRecord through
 * the fields named "id" and "payload".
 */
package com.quabelor.messaging.schema.voice.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Trace implements XAvroGenericRecord {

    private UUID id;

    private String payload;

    /**
     * Copying the references is enough, because UUID and String are immutable.
     */
    public Trace(Trace other) {
        this.id = other.getId();
        this.payload = other.getPayload();
    }

    /**
     * XAvroGenericRecordDeserializer calls this constructor by reflection, after loading the class
     * named by the record schema's full name. Changing its parameter type breaks deserialization
     * of this type.
     */
    public Trace(GenericRecord other) {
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
