/*
 * Defines an Avro logical type that may only sit on a long schema, plus a Conversion that maps
 * java.util.Date to and from epoch milliseconds. The type is a single shared instance and serves
 * as its own factory. The conversion is tied to the type through the shared NAME.
 */
package com.quabelor.messaging.serialization;

import java.util.Date;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

/**
 * Provides a DateAvroType Logical Type for serializing java.util.Date objects as longs.
 */
public class DateAvroType extends LogicalType implements LogicalTypes.LogicalTypeFactory {

    private static final String NAME = "dateBytes";

    private DateAvroType() {
        super(NAME);
    }

    public static DateAvroType getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Every schema gets the same shared instance back; the long-only rule is enforced in validate.
     */
    @Override
    public LogicalType fromSchema(Schema schema) {
        return this;
    }

    @Override
    public void validate(Schema schema) {
        super.validate(schema);
        // An int or string schema carrying this logical type is rejected here.
        if (schema.getType() != Schema.Type.LONG) {
            throw new IllegalArgumentException(NAME + " can only be used with an underlying 'long' primitive type");
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first runs, and the JVM's
     * class-initialisation guarantees make that thread-safe.
     */
    private static class Singleton {

        static final DateAvroType INSTANCE = new DateAvroType();

    }

    public static class DateConversion extends Conversion<Date> {

        @Override
        public Class<Date> getConvertedType() {
            return Date.class;
        }

        @Override
        public Schema getRecommendedSchema() {
            // Produces a long schema tagged with this logical type, which passes validate.
            return DateAvroType.getInstance().addToSchema(Schema.create(Schema.Type.LONG));
        }

        @Override
        public String getLogicalTypeName() {
            return NAME;
        }

        @Override
        public Date fromLong(Long millisFromEpoch, Schema schema, LogicalType type) {
            // Round trip: a Date 1500 ms after the epoch is written as 1500L and read back as an
            // equal Date.
            return new Date(millisFromEpoch);
        }

        @Override
        public Long toLong(Date date, Schema schema, LogicalType type) {
            return date.getTime();
        }

    }

}
