/*
 * Turns a specific record into bytes for a topic. The public entry looks up the topic's schema
 * from the topic name. The private overload then finds where the record's own schema sits in that
 * topic schema, writes that position as an Avro union index, and writes the record's binary body
 * after it. Both schema lookup errors and I/O errors surface as Kafka SerializationException.
 */
package com.quabelor.messaging.serialization;

import com.quabelor.messaging.exception.XAvroSchemaException;
import com.quabelor.messaging.schema.XAvroTopicSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;

/**
 * Serializes {@link SpecificRecord} objects to Avro binary for a topic, prefixed with the record's schema index
 * in the topic schema.
 *
 * <p>For generic records see {@link XAvroGenericRecordSerializer}.</p>
 */
final class XAvroSpecificRecordSerializer {

  private XAvroSpecificRecordSerializer() {
  }

  static byte[] serialize(@NonNull String topic, @NonNull SpecificRecord record) {
    final XAvroTopicSchema xAvroTopicSchema = XAvroTopicSchema.fromTopicName(topic);
    return serialize(xAvroTopicSchema, record);
  }

  private static byte[] serialize(@NonNull XAvroTopicSchema xAvroTopicSchema, @NonNull SpecificRecord record) {
    final Schema schema = record.getSchema();
    int schemaIndex;
    try {
      schemaIndex = xAvroTopicSchema.getSchemaIndex(schema);
    } catch (XAvroSchemaException e) {
      throw new SerializationException(e);
    }
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      // The index goes first so a reader can pick the record's schema from the topic's union
      // before decoding the body. For example, index 2 is written as the zigzag varint byte 4.
      encoder.writeIndex(schemaIndex);
      SpecificDatumWriter<SpecificRecord> writer = new SpecificDatumWriter<>(schema);
      writer.write(record, encoder);
      // The buffered binary encoder may still hold bytes, so without this flush toByteArray could
      // return a truncated payload.
      encoder.flush();
      return out.toByteArray();
    } catch (IOException e) {
      throw new SerializationException(String.format(
          "Unable to serialize record of type %s to Avro Binary for topic=%s", schema.getFullName(), xAvroTopicSchema),
          e);
    }
  }
}
