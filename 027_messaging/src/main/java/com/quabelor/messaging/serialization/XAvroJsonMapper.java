package com.quabelor.messaging.serialization;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroSchemaRepository;
import com.quabelor.messaging.schema.XAvroTopicSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;

/**
 * XAvroJsonMapper is used to convert between xAvro generic or specific records
 * or raw Avro messages to and from Avro Json. There are two types of Avro JSON, one
 * that has no type information and is harder to deserialize, and another that has
 * the union schema used for serialization and can therefore be deserialized to either
 * a generic or specific record.
 * See {@link #genericRecordToJson}, {@link #jsonToGenericRecord},
 * {@link #byteArrayToJson} and {@link #jsonToByteArrayForTopic} for the
 * type aware mechanisms which utilize the union schema. See
 * {@link #jsonToByteArrayForSchema} and {@link #byteArrayToJsonForSchema} for
 * utility methods that can be used for raw generic record conversions.
 */
public class XAvroJsonMapper {
  /**
   * Static utility holder that is never instantiated.
   */
  private XAvroJsonMapper() {}

  /**
   * Take provided Avro and return Avro JSON. Will determine if
   * the Avro is a Specific or Generic Record and return the Avro JSON
   * for the type accordingly
   *
   * @param avro Either a serialized Specific or Generic Avro Record
   * @param topic Topic name, required to determine the schema of avro
   *
   * @return Avro JSON encoding valid for either a Specific or Generic Avro Record
   *
   * @throws IOException on invalid JSON encoding
   */
  public static String byteArrayToJson(byte[] avro, String topic, boolean pretty) throws IOException {
    XAvroTopicSchema xAvroTopicSchema = XAvroTopicSchema.fromTopicName(topic);
    // Specific is checked first here, so a topic that reports both kinds is read as specific.
    // jsonToByteArrayForTopic checks generic first.
    if (xAvroTopicSchema.isSpecificRecordTopic()) {
      return specificRecordToJson(avro, topic, pretty);
    } else if (xAvroTopicSchema.isXAvroGenericRecordTopic()) {
      return genericRecordToJson(avro, topic, pretty);
    } else {
      // This is Kafka's unchecked SerializationException, not the declared IOException.
      throw new SerializationException("Topic is configured for neither GenericRecord nor SpecificRecord");
    }
  }

  /**
   * Take an existing {@link XAvroGenericRecord} input and return Avro JSON
   *
   * @param record {@link XAvroGenericRecord} to get Avro JSON from
   *
   * @return Avro JSON encoding of the provided record
   *
   * @throws IOException on invalid JSON encoding
   */
  public static String genericRecordToJson(XAvroGenericRecord record, boolean pretty) throws IOException {
    return genericRecordToJson(XAvroSchemaRepository.getInstance(), record, pretty);
  }

  /**
   * Convert provided {@link XAvroGenericRecord} into Avro JSON
   *
   * @param schemaRepository Schema repository used to resolve the record's schema
   * @param record {@link XAvroGenericRecord} to get Avro JSON from
   *
   * @return Avro JSON encoding of the provided record
   *
   * @throws IOException on invalid JSON encoding
   */
  public static String genericRecordToJson(XAvroSchemaRepository schemaRepository, XAvroGenericRecord record, boolean pretty) throws IOException {
    //  Avro JSON encoding actually needs to be a union schema, so recreate here.
    Schema unionSchema = Schema.createUnion(Schema.create(Schema.Type.NULL), record.getSchema(schemaRepository));
    // Writing against a null-plus-record union makes the JSON carry the record's full type name as
    // a wrapper key, e.g. {"a.b.Foo": {...}}. unionSchemaFromAvroJsonWrapperSchema reads that key
    // back.
    DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(unionSchema);
    return avroRecordToJson(writer, record.getGenericRecord(), unionSchema, pretty);
  }

  /**
   * Convert provided Avro JSON into a {@link XAvroGenericRecord}
   * Expects the Avro JSON to have already been wrapped with a union schema
   *
   * @param json Avro JSON encoding
   * You do not need to pass a schema into the deserializer, as it
   * parses it from the JSON bytes.
   *
   * @return An equivalent {@link XAvroGenericRecord} for the provided encoding
   *
   * @throws IOException on invalid JSON encoding
   */
  public static XAvroGenericRecord jsonToGenericRecord(String json) throws IOException {
    // The schema comes from the wrapper's type name, so the input must be in the wrapped form that
    // genericRecordToJson writes.
    Schema schema = unionSchemaFromAvroJsonWrapperSchema(json);
    DatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
    GenericRecord record = reader.read(null, new XAvroJsonDecoder(schema, json));
    return XAvroGenericRecordDeserializer.instantiateXAvroGenericRecord(record);
  }

  /**
   * Convert Avro JSON to a byte array to be sent to the Kafka topic.
   * The avro schema is determined by the topic schema definition and may be a
   * {@link GenericRecord} or sub-class of {@link SpecificRecord}
   * Expects the Avro JSON to have already been wrapped with a union schema
   *
   * @param json Expected Avro JSON wrapped with its union expression
   * @param topic Kafka topic being used to determine the schema of the Avro.
   *
   * @return byte array compatible with general Kafka conventions
   *
   * @throws IOException on invalid JSON encoding
   */
  public static byte[] jsonToByteArrayForTopic(String json, String topic) throws IOException {
    XAvroTopicSchema xAvroTopicSchema = XAvroTopicSchema.fromTopicName(topic);
    Schema schema = unionSchemaFromAvroJsonWrapperSchema(json);
    if (xAvroTopicSchema.isXAvroGenericRecordTopic()) {
      DatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
      // Both branches decode against the same union rebuilt from the JSON wrapper. The topic only
      // picks the reader class and the serializer.
      GenericRecord record = reader.read(null, DecoderFactory.get().jsonDecoder(schema, json));
      return XAvroGenericRecordSerializer.serialize(topic, record);
    } else if (xAvroTopicSchema.isSpecificRecordTopic()) {
      DatumReader<SpecificRecord> reader = new SpecificDatumReader<>(schema);
      SpecificRecord record = reader.read(null, DecoderFactory.get().jsonDecoder(schema, json));
      return XAvroSpecificRecordSerializer.serialize(topic, record);
    } else {
      throw new SerializationException("Topic is configured for neither GenericRecord nor SpecificRecord");
    }
  }

  /**
   * Convert the Avro JSON with the provided schema to a byte array
   *
   * @param json Avro JSON encoded with the provided schema
   *
   * @return Avro binary encoding of the provided JSON
   *
   * @throws IOException on invalid JSON encoding
   */
  public static byte[] jsonToByteArrayForSchema(String json, Schema schema) throws IOException {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      DatumReader<Object> reader = new GenericDatumReader<>(schema);
      Object object = reader.read(null, DecoderFactory.get().jsonDecoder(schema, json));
      // The output is bare Avro binary with no schema-index prefix, unlike the bytes from the
      // topic serializers.
      BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(byteArrayOutputStream, null);
      DatumWriter<Object> writer = new GenericDatumWriter<>(schema);
      writer.write(object, encoder);
      encoder.flush();
      byteArrayOutputStream.flush();
      return byteArrayOutputStream.toByteArray();
    }
  }

  /**
   * Extract the union schema from Avro Json
   *
   * Avro JSON encoding actually needs to be a union schema, so recreate here.
   *
   * @param json Expected Avro JSON wrapped with its union expression
   *
   * @return the Schema defined for this Avro JSON wrapper
   */
  private static Schema unionSchemaFromAvroJsonWrapperSchema(String json) {
    // The first quoted token of the wrapper is the schema's class name
    String[] schemaArray = json.split("\"");
    // Index 1 is the text between the first two double quotes: {"a.b.Foo":{...}} splits into "{",
    // "a.b.Foo", ":{", and so on. Pretty-printed whitespace is harmless, but JSON with no quote at
    // all, such as a bare null, throws ArrayIndexOutOfBoundsException.
    String schemaClassName = schemaArray[1];
    Schema schema = XAvroSchemaRepository.getInstance().getSchemaByClassName(schemaClassName);
    // The null branch goes first, the same union shape the write side builds.
    return Schema.createUnion(Schema.create(Schema.Type.NULL), schema);
  }

  /**
   * Convert the given byte array to the JSON equivalent for the provided
   * schema
   *
   * @param avro Byte array representing the Avro to be converted
   *
   * @return Avro JSON equivalent to the provided Avro byte array
   *
   * @throws IOException on invalid JSON encoding
   */
  public static String byteArrayToJsonForSchema(byte[] avro, Schema schema, boolean pretty) throws IOException {
    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      DatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
      InputStream inputStream = new ByteArrayInputStream(avro);
      DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
      // This uses the plain schema, not a union, so the JSON has no type wrapper and cannot be
      // passed to jsonToGenericRecord or jsonToByteArrayForTopic.
      JsonEncoder encoder = EncoderFactory.get().jsonEncoder(schema, outputStream, pretty);
      // A single buffered decoder serves every read, so its position carries over from one record
      // to the next.
      Decoder decoder = DecoderFactory.get().binaryDecoder(inputStream, null);
      // Read records until the input is exhausted
      while (true) {
        GenericRecord datum;
        try {
          // The input may hold several records back to back, and each is written to the same
          // encoder. EOFException is the only end signal, so empty input yields an empty string.
          // Any other IOException propagates.
          datum = reader.read(null, decoder);
        } catch (EOFException e) {
          break;
        }
        writer.write(datum, encoder);
      }
      // Both the encoder and the stream are flushed before reading the bytes, otherwise the string
      // can come back truncated or empty.
      encoder.flush();
      outputStream.flush();
      // Avro's JSON encoder emits UTF-8.
      return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Specific type conversion from Avro byte array to Avro JSON
   *
   * @param specificRecordAvro Byte array representing a Specific Avro Record
   * @param topic Topic to use for decoding
   *
   * @return A JSON string wrapped in a Union schema with its constituent
   *         specific record schema
   *
   * @throws IOException on invalid JSON encoding
   */
  private static String specificRecordToJson(byte[] specificRecordAvro, String topic, boolean pretty) throws IOException {
    SpecificRecord specific = XAvroSpecificRecordDeserializer.deserialize(topic, specificRecordAvro);
    // The union is built from the deserialized record's own schema, not from the topic's.
    Schema unionSchema = Schema.createUnion(Schema.create(Schema.Type.NULL), specific.getSchema());
    SpecificDatumWriter<SpecificRecord> writer = new SpecificDatumWriter<>(unionSchema);
    return avroRecordToJson(writer, specific, unionSchema, pretty);
  }

  /**
   * Generic type conversion from Avro byte array to Avro JSON
   *
   * @param genericRecordAvro Byte array representing a Generic Avro Record
   * @param topic Topic to use for decoding
   *
   * @return A JSON string wrapped in a Union schema with its constituent
   *         generic record schema
   *
   * @throws IOException on invalid JSON encoding
   */
  private static String genericRecordToJson(byte[] genericRecordAvro, String topic, boolean pretty) throws IOException {
    XAvroGenericRecord generic = XAvroGenericRecordDeserializer.deserialize(topic, genericRecordAvro);
    return genericRecordToJson(generic, pretty);
  }

  /**
   * Serialize the record to JSON string
   *
   * @param datumWriter AvroJson writer
   * @param record Submitted record
   * @param unionSchema A union schema for this record
   * @param <T> Value type
   * @return JSON string representing the submitted record
   * @throws IOException on invalid JSON encoding
   */
  private static <T> String avroRecordToJson(DatumWriter<T> datumWriter, T record, Schema unionSchema, boolean pretty) throws IOException {
    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      // The encoder is given the union so the output keeps the type-name wrapper.
      Encoder encoder = new XAvroJsonEncoder(unionSchema, outputStream, pretty);
      datumWriter.write(record, encoder);
      // Buffered JSON is lost unless this flush runs before toByteArray.
      encoder.flush();
      outputStream.flush();
      return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
