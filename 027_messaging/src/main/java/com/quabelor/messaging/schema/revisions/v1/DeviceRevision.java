/*
 * Wraps a Device as the payload of a revision, passing the shared revision fields to RevisionBase
 * and storing the device as a nested Avro record under the device key.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DeviceRevision extends RevisionBase {
    private static final String DEVICE_FIELD = "device";

    @NonNull private Device device;

    @Builder
    public DeviceRevision(UUID id, Date at, Long sequence, Operation operation,
                          com.quabelor.messaging.schema.revisions.v2.PersonReference by,
                          @NonNull Device                         device) {
        super(id, at, sequence, operation, by);

        this.device = device;
    }

    public DeviceRevision(@NonNull DeviceRevision other) {
        super(other);

        device = other.getDevice();
    }

    public DeviceRevision(@NonNull GenericRecord record) {
        super(record);

        device = new Device((GenericRecord) record.get(DEVICE_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Only the device field is set here; the base fields come from the builder that
        // getGenericRecordBuilder returns.
        return getGenericRecordBuilder().set(DEVICE_FIELD, getDevice().getGenericRecord()).build();
    }
}
