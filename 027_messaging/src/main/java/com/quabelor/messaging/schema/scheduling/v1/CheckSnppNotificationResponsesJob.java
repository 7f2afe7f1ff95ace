/*
 * Empty Avro marker record: its type alone carries meaning, it encodes to zero bytes, and all of
 * its instances compare equal.
 */
package com.quabelor.messaging.schema.scheduling.v1;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * Avro specific record of the scheduling topic, registered in XAvroTopicSchema.SCHEDULING. Nothing in
 * the code builds or reads one beyond its type, so the record carries no fields; its schema is the
 * record name alone.
 */
public class CheckSnppNotificationResponsesJob extends SpecificRecordBase {

    /**
     * Avro reads this schema reflectively by the name SCHEMA$ and maps its full name back to this
     * class.
     */
    public static final Schema SCHEMA$ = SchemaBuilder.record("CheckSnppNotificationResponsesJob").namespace("com.quabelor.messaging.schema.scheduling.v1").fields().endRecord();

    public static Schema getClassSchema() {
        return SCHEMA$;
    }

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        // No fields exist, so every index is out of range.
        throw new IndexOutOfBoundsException("Invalid index: " + field);
    }

    @Override
    public void put(int field, Object value) {
        throw new IndexOutOfBoundsException("Invalid index: " + field);
    }
}
