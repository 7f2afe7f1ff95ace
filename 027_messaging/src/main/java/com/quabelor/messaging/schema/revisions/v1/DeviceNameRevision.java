/*
 * Wraps a DeviceName as the payload of a revision whose identity, timestamp, sequence, operation
 * and author are handled by RevisionBase, and nests the payload as its own Avro record under one
 * field.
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
@RequiredArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DeviceNameRevision extends RevisionBase {
    private static final String DEVICE_NAME_FIELD = "deviceName";

    @NonNull private DeviceName deviceName;

    @Builder
    public DeviceNameRevision(UUID id, Date at, Long sequence, Operation operation,
                              com.quabelor.messaging.schema.revisions.v2.PersonReference by,
                              @NonNull DeviceName                              deviceName) {
        super(id, at, sequence, operation, by);

        this.deviceName = deviceName;
    }

    /**
     * The copy holds the same DeviceName instance as other, so changing that object through its
     * setters shows in both revisions.
     */
    public DeviceNameRevision(@NonNull DeviceNameRevision other) {
        super(other);

        deviceName = other.getDeviceName();
    }

    public DeviceNameRevision(@NonNull GenericRecord record) {
        super(record);

        // A null nested value fails the @NonNull check of DeviceName's GenericRecord constructor
        // with a NullPointerException.
        deviceName = new DeviceName((GenericRecord) record.get(DEVICE_NAME_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder().set(DEVICE_NAME_FIELD, getDeviceName().getGenericRecord()).build();
    }
}
