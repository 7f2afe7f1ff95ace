/*
 * Mirrors UUIDBytesAvroType as a separate singleton and factory. Its conversion calls that class's
 * package-level helpers, so the same 16 bytes decode to the same UUID under either logical type.
 */
package com.quabelor.messaging.serialization;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

/**
 * Provides a UUIDv1BytesAvroType Logical Type for fields that hold time-based (version 1) UUIDs,
 * stored as the same 16 bytes as {@link UUIDBytesAvroType}; only the logical type name differs.
 */
public class UUIDv1BytesAvroType extends LogicalType implements LogicalTypes.LogicalTypeFactory {

    private static final String NAME = "uuidV1Bytes";

    private UUIDv1BytesAvroType() {
        super(NAME);
    }

    public static UUIDv1BytesAvroType getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public LogicalType fromSchema(Schema schema) {
        return this;
    }

    @Override
    public void validate(Schema schema) {
        super.validate(schema);
        // Only bytes schemas pass; a fixed schema of 16 bytes is refused as well.
        if (schema.getType() != Schema.Type.BYTES) {
            throw new IllegalArgumentException(NAME + " can only be used with an underlying 'bytes' primitive type");
        }
    }

    private static class Singleton {

        /**
         * Created once, when getInstance first touches the holder class.
         */
        static final UUIDv1BytesAvroType INSTANCE = new UUIDv1BytesAvroType();

    }

    public static class UUIDv1BytesConversion extends Conversion<UUID> {

        @Override
        public Class<UUID> getConvertedType() {
            return UUID.class;
        }

        @Override
        public Schema getRecommendedSchema() {
            // Tags a fresh bytes schema with this type, giving the schema that Avro suggests for
            // fields using this conversion.
            return UUIDv1BytesAvroType.getInstance().addToSchema(Schema.create(Schema.Type.BYTES));
        }

        @Override
        public String getLogicalTypeName() {
            return NAME;
        }

        @Override
        public UUID fromBytes(ByteBuffer value, Schema schema, LogicalType type) {
            // No version check is made: any 16 bytes decode whatever UUID version they hold, and
            // other lengths throw IllegalArgumentException.
            return UUIDBytesAvroType.fromByteBuffer(value);
        }

        @Override
        public ByteBuffer toBytes(UUID value, Schema schema, LogicalType type) {
            return UUIDBytesAvroType.toByteBuffer(value);
        }

    }

}
