/*
 * Holds a caller ID phone number and a display name override, and converts them to and from an
 * Avro GenericRecord. Values are read by field name through the shared getSafeStringValue helper
 * and written back under the same names against getSchema(), so the names in the record
 * constructor and in getGenericRecord must stay identical.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class SenderOverrides implements XAvroGenericRecord
{
    public SenderOverrides(@NonNull SenderOverrides other)
    {
        this.callerId = other.getCallerId();
        this.displayName = other.getDisplayName();
    }

    public SenderOverrides(@NonNull GenericRecord record)
    {
        this.callerId = getSafeStringValue(record.get("callerId"));
        this.displayName = getSafeStringValue(record.get("displayName"));
    }

    @Override
    public GenericRecord getGenericRecord()
    {
        return new GenericRecordBuilder(getSchema())
                .set("callerId", this.getCallerId())
                .set("displayName", this.getDisplayName())
                .build();
    }

    /**
     * Caller ID override, as a phone number.
     */
    private String callerId;

    /**
     * Caller Id override, as a display name.
     */
    private String displayName;
}
