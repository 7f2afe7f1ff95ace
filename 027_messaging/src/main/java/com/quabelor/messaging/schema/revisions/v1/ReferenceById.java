/*
 * Wraps a single UUID that points to another entity, and converts it to and from an Avro record
 * with one field named id. Jackson skips unknown JSON properties when it reads this type.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class ReferenceById implements XAvroGenericRecord  {

    final private static String ID_FIELD = "id";

    private UUID id;

    public ReferenceById(@NonNull ReferenceById referenceById) {
        this.id = referenceById.getId();
    }

    public ReferenceById(@NonNull GenericRecord record) {
        // The id field is read through getSafeUUIDValue, and getGenericRecord sets the UUID object
        // itself under the same field name.
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema()).set(ID_FIELD, getId()).build();
    }
}
