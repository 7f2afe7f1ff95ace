/*
 * Supplies a bytes logical type for UUIDs. One shared instance checks that a schema's base type is
 * bytes, and the nested conversion turns a UUID into 16 bytes and back through package-level
 * helpers, which UUIDv1BytesAvroType also calls.
 */
package com.quabelor.messaging.serialization;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

/**
 * Provides a UUIDBytesAvroType Logical Type for serializing java.util.UUID objects as 16 bytes:
 * the most significant long followed by the least significant long, both big-endian.
 */
public class UUIDBytesAvroType extends LogicalType implements LogicalTypes.LogicalTypeFactory {

    private static final String NAME = "uuidBytes";

    private UUIDBytesAvroType() {
        super(NAME);
    }

    public static UUIDBytesAvroType getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public LogicalType fromSchema(Schema schema) {
        // The type keeps no per-schema state, so every schema naming it gets the singleton.
        return this;
    }

    @Override
    public void validate(Schema schema) {
        super.validate(schema);
        if (schema.getType() != Schema.Type.BYTES) {
            throw new IllegalArgumentException(NAME + " can only be used with an underlying 'bytes' primitive type");
        }
    }

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialisation
     * makes that happen only once.
     */
    private static class Singleton {

        static final UUIDBytesAvroType INSTANCE = new UUIDBytesAvroType();

    }

    static ByteBuffer toByteBuffer(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // For example, UUID 00000000-0000-0001-0000-000000000002 gives fourteen zero bytes, with
        // 01 at index 7 and 02 at index 15.
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        // flip sets the position to 0 and the limit to 16, so readers see exactly the bytes
        // written.
        buffer.flip();
        return buffer;
    }

    static UUID fromByteBuffer(ByteBuffer bytes) {
        // Reads from a duplicate so the caller's buffer position is left alone.
        ByteBuffer buffer = bytes.duplicate();
        // Counts from position to limit, so a 15-byte or 17-byte value fails before any read.
        if (buffer.remaining() != 16) {
            throw new IllegalArgumentException("A UUID needs 16 bytes, got " + buffer.remaining());
        }
        // Java evaluates arguments left to right, so the first eight bytes become the most
        // significant long, mirroring toByteBuffer.
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static class UUIDBytesConversion extends Conversion<UUID> {

        @Override
        public Class<UUID> getConvertedType() {
            return UUID.class;
        }

        @Override
        public Schema getRecommendedSchema() {
            return UUIDBytesAvroType.getInstance().addToSchema(Schema.create(Schema.Type.BYTES));
        }

        @Override
        public String getLogicalTypeName() {
            return NAME;
        }

        @Override
        public UUID fromBytes(ByteBuffer value, Schema schema, LogicalType type) {
            return fromByteBuffer(value);
        }

        @Override
        public ByteBuffer toBytes(UUID value, Schema schema, LogicalType type) {
            return toByteBuffer(value);
        }

    }

}
