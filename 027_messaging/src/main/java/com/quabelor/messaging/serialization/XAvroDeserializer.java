/*
 * Decodes bytes laid out as an Avro index followed by a record body. It resolves the topic's
 * XAvroTopicSchema, uses the leading index to pick the writer and reader schemas, and reads the
 * rest with a DatumReader made by the injected ReaderProvider. The four factories differ only in
 * that provider: generic or specific, each with or without allow/deny filtering. An unknown topic,
 * or any exception thrown during decoding, becomes a SerializationException.
 */
package com.quabelor.messaging.serialization;

import com.quabelor.messaging.exception.XAvroSchemaException;
import com.quabelor.messaging.schema.XAvroTopicSchema;

import java.util.Set;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;

final class XAvroDeserializer<T> {

    /**
     * Each call builds a fresh reader from this provider, so no decoding state is kept on the
     * instance.
     */
    private final ReaderProvider<T> readerProvider;

    private XAvroDeserializer(ReaderProvider<T> rp) {
        readerProvider = rp;
    }

    static XAvroDeserializer<GenericRecord> newGenericRecordDeserializer() {
        // The constructor references fit ReaderProvider's (writerSchema, readerSchema) shape.
        return new XAvroDeserializer<>(GenericDatumReader::new);
    }

    static XAvroDeserializer<GenericRecord> newFilteringGenericRecordDeserializer() {
        return new XAvroDeserializer<>(FilteringGenericDatumReader::new);
    }

    static XAvroDeserializer<SpecificRecord> newSpecificRecordDeserializer() {
        return new XAvroDeserializer<>(SpecificDatumReader::new);
    }

    static XAvroDeserializer<SpecificRecord> newFilteringSpecificRecordDeserializer() {
        return new XAvroDeserializer<>(FilteringSpecificDatumReader::new);
    }

    @SuppressWarnings("unchecked")
    T deserialize(@NonNull String topic, @NonNull byte[] data) {
        // With null lists, a filtering reader lets every schema through, and a non-filtering
        // reader never looks at them.
        return deserialize(topic, data, null, null);
    }

    @SuppressWarnings("unchecked")
    T deserialize(@NonNull String topic, @NonNull byte[] data, Set<String> allowList, Set<String> denyList) {
        XAvroTopicSchema topicSchema;
        try {
            topicSchema = XAvroTopicSchema.fromTopicName(topic);
        } catch (IllegalArgumentException e) {
            throw new SerializationException(String.format("No topic schema has been defined for topic=%s", topic), e);
        }

        // Read the index of the writer schema that prefixes the record data using Avro's BinaryDecoder
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
        Schema writersSchema = null;
        Schema readersSchema = null;
        // The -1 never shows up in a message: if readIndex fails, writersSchema is still null and
        // the short message is used.
        int schemaIndex = -1;
        try {
            // The index is an Avro zigzag varint, so schema index 2 arrives as the single byte
            // 0x04.
            schemaIndex = decoder.readIndex();
            writersSchema = topicSchema.getWriterSchema(schemaIndex);
            if (writersSchema == null) {
                // This is caught by the handler below, which turns it into the generic message and
                // keeps it as the cause.
                throw new XAvroSchemaException(
                        String.format("No schema exists in XAvroTopicSchema for topic=%s at schemaIndex=%d",
                                      topic,
                                      schemaIndex)
                );
            }

            // When this differs from the writer schema, Avro schema resolution turns data written
            // with the old schema into the reader's shape.
            readersSchema = topicSchema.getReaderSchema(schemaIndex);

            DatumReader<T> reader = readerProvider.getReader(writersSchema, readersSchema);
            // The lists must be set before read, because the allow/deny check runs inside read.
            if (reader instanceof FilteringDatumReader) {
                ((FilteringDatumReader) reader).setAllowList(allowList);
                ((FilteringDatumReader) reader).setDenyList(denyList);
            }

            // Passing null as reuse makes the reader allocate a new record.
            return reader.read(null, decoder);
        } catch (Exception e) {
            String msg;
            if (writersSchema != null) {
                // This is a reference comparison; when both variables hold the same schema object,
                // only one name is printed.
                if (readersSchema != null && writersSchema != readersSchema) {
                    msg = String.format(
                            "Failed to deserialize instance of %s into %s; topic=%s schemaIndex=%d",
                            writersSchema.getFullName(),
                            readersSchema.getFullName(),
                            topic,
                            schemaIndex
                    );
                } else {
                    msg = String.format("Failed to deserialize instance of %s; topic=%s schemaIndex=%d", writersSchema.getFullName(), topic, schemaIndex);
                }
            } else {
                msg = String.format("Failed to deserialize message in topic=%s", topic);
            }

            throw new SerializationException(msg, e);
        }
    }

    @FunctionalInterface
    private static interface ReaderProvider<T> {
        DatumReader<T> getReader(Schema writerSchema, Schema readerSchema);
    }

}
