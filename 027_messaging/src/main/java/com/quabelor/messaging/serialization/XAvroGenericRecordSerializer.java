/*
 * Encodes a record as its schema's index in the topic schema, followed by the Avro binary body —
 * the layout XAvroDeserializer reads back. The first three overloads call the last one: they turn
 * an XAvroGenericRecord into a GenericRecord with getGenericRecord, and a topic name into a topic
 * schema with XAvroTopicSchema.fromTopicName.
 */
package com.quabelor.messaging.serialization;

import com.quabelor.messaging.exception.XAvroSchemaException;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroTopicSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;

final class XAvroGenericRecordSerializer {

    private XAvroGenericRecordSerializer() {
    }

    static byte[] serialize(@NonNull String topic, @NonNull XAvroGenericRecord record) {
        // fromTopicName runs outside the try in the last overload, so whatever it throws is not
        // wrapped as a SerializationException.
        return serialize(XAvroTopicSchema.fromTopicName(topic), record.getGenericRecord());
    }

    static byte[] serialize(@NonNull XAvroTopicSchema topic, @NonNull XAvroGenericRecord record) {
        return serialize(topic, record.getGenericRecord());
    }

    static byte[] serialize(@NonNull String topic, @NonNull GenericRecord record) {
        return serialize(XAvroTopicSchema.fromTopicName(topic), record);
    }

    static byte[] serialize(@NonNull XAvroTopicSchema topic, @NonNull GenericRecord record) {
        // The schema is read before the try so the error message can name its type.
        Schema schema = record.getSchema();
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // An unregistered schema throws XAvroSchemaException here, which the catch below turns
            // into a SerializationException.
            int schemaIndex = topic.getSchemaIndex(schema);
            BinaryEncoder binaryEncoder = EncoderFactory.get().
                    binaryEncoder(byteArrayOutputStream, null);
            // The index is written first, then the body; index 2 becomes the byte 0x04, followed
            // by the record bytes.
            binaryEncoder.writeIndex(schemaIndex);

            // The writer uses the record's own schema, which must be the one registered at this
            // index for the reader to decode the body.
            DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
            writer.write(record, binaryEncoder);
            // The encoder buffers its output, so without this flush toByteArray could return the
            // index without the full body.
            binaryEncoder.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException | XAvroSchemaException e) {
            throw new SerializationException(String.format("Unable to serialize record of type %s to Avro Binary for topic=%s", schema.getFullName(), topic), e);
        }
    }
}
