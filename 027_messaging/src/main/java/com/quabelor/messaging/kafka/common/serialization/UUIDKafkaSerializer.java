/*
 * Turns a UUID into a fixed 16-byte array for Kafka and ignores the topic; configure and close do
 * nothing, so an instance holds no state.
 */
package com.quabelor.messaging.kafka.common.serialization;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.serialization.Serializer;

/**
 * A kafka Serializer of UUID keys, such as the customer ids RevisionAuditingService keys its
 * revisions with: 16 bytes, the most significant long followed by the least significant long,
 * both big-endian, as UUIDBytesAvroType writes a UUID. A null key stays null.
 */
public class UUIDKafkaSerializer implements Serializer<UUID> {

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, UUID data) {
        if (data == null) {
            return null;
        }
        // Example: the UUID 00000000-0000-0001-0000-000000000002 gives eight bytes ending in 01
        // followed by eight bytes ending in 02, because ByteBuffer writes big-endian by default.
        return ByteBuffer.allocate(16).putLong(data.getMostSignificantBits()).putLong(data.getLeastSignificantBits()).array();
    }

    @Override
    public void close() {
    }
}
