/*
 * Serializes an XAvroGenericRecord to Avro binary for a Kafka topic in two steps: it resolves the
 * topic's schema from the topic name, then hands the schema and record to the codec. A failure in
 * either step is wrapped in a SerializationException and passed to the exception handler, and
 * whatever the handler returns becomes the serialized bytes. The default handler rethrows.
 * configure replaces the handler only when the config value is itself a handler instance.
 */
package com.quabelor.messaging.kafka.common.serialization;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroTopicSchema;
import com.quabelor.messaging.serialization.Codec;

import java.util.Map;

import lombok.Setter;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * A kafka Serializer that serialize to Avro binary encoding
 * If a value of property xm.messaging.generic.serializer.exception.handler is an
 * XAvroGenericRecordSerializationExceptionHandler, it handles serialization failures;
 * otherwise the exception is rethrown.
 */
public class XAvroGenericRecordKafkaSerializer implements Serializer<XAvroGenericRecord> {

    public static final String GENERIC_RECORD_SERIALIZER_EXCEPTION_HANDLER_CONFIG = "xm.messaging.generic.serializer.exception.handler";

    /**
     * The default lambda rethrows the wrapped exception, so without configuration a failure
     * reaches the producer; the Lombok setter lets code install a handler without going through
     * configure.
     */
    @Setter
    private XAvroGenericRecordSerializationExceptionHandler exceptionHandler =
            (t,d,e) -> { throw e; };

    @Override
    public byte[] serialize(String topic, XAvroGenericRecord data) {
        XAvroTopicSchema topicSchema;
        try {
            topicSchema = XAvroTopicSchema.fromTopicName(topic);
        }
        catch (IllegalArgumentException e) {
            // A custom handler's return value is used as the message bytes for this record instead
            // of an exception.
            return this.exceptionHandler.handleException(topic, data, new SerializationException("Unable to find an XAvroTopicSchema based on topic name " + topic, e));
        }
        try {
            return Codec.Avro.Generic.serialize(topicSchema, data);
        } catch (Exception e) {
            // Any exception from the codec is caught here, not only SerializationException, and is
            // wrapped with the record's runtime class name.
            return this.exceptionHandler.handleException(topic, data, new SerializationException(
                    String.format("Unable to convert instance of %s to Avro binary", data.getClass().getName()), e));
        }
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        // Any other value under this key, such as a class name string, is ignored and the current
        // handler stays; isKey plays no part.
        if (configs.containsKey(GENERIC_RECORD_SERIALIZER_EXCEPTION_HANDLER_CONFIG) &&
            configs.get(GENERIC_RECORD_SERIALIZER_EXCEPTION_HANDLER_CONFIG) instanceof XAvroGenericRecordSerializationExceptionHandler) {
            this.exceptionHandler = (XAvroGenericRecordSerializationExceptionHandler)configs
                    .get(GENERIC_RECORD_SERIALIZER_EXCEPTION_HANDLER_CONFIG);
        }
    }

    @Override
    public void close() {
    }
}
