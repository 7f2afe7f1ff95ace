/*
 * Marks a message that was filtered out. It keeps a record so the message type can still be
 * identified by its schema, and it never exposes field values. The schema-only constructor wraps
 * the schema in the nested IgnoredGenericRecord, whose every get and put throws
 * UnsupportedOperationException. The JSON form is a fixed marker naming the type.
 */
package com.quabelor.messaging.schema;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Used as a marker for intentionally filtered messages
 */
public class IgnoredXAvroGenericRecord implements XAvroGenericRecord{

    private final GenericRecord record;

    public IgnoredXAvroGenericRecord(GenericRecord record) {
        this.record = record;
    }

    public IgnoredXAvroGenericRecord(Schema schema) {
        this(new IgnoredGenericRecord(schema));
    }

    @Override
    public Schema getSchema() {
        // Takes the schema from the wrapped record instead of the interface default, which would
        // look up this class's own name in the schema repository.
        return this.record.getSchema();
    }

    @Override
    public GenericRecord getGenericRecord() {
        return this.record;
    }

    @Override
    public String toAvroJson(boolean pretty) {
        // Example: a schema named UserCreated gives {"UserCreated": "FILTERED BY ALLOW OR
        // DENYLIST"}; the pretty flag has no effect.
        return String.format("{\"%s\": \"FILTERED BY ALLOW OR DENYLIST\"}", this.getSchema().getName());
    }

    public static class IgnoredGenericRecord implements GenericRecord {

        private final Schema schema;

        public IgnoredGenericRecord(Schema schema) {
            this.schema = schema;
        }

        @Override
        public void put(String key, Object v) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object get(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void put(int i, Object v) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object get(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Schema getSchema() {
            return this.schema;
        }
    }
}
