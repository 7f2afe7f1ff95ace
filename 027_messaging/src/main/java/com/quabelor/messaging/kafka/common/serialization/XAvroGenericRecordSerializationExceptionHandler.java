/*
 * Single-method callback, so a lambda can supply it; it receives the topic, the record that failed
 * and the exception, so its decision can depend on any of them.
 */
package com.quabelor.messaging.kafka.common.serialization;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import org.apache.kafka.common.errors.SerializationException;

/**
 * Decides what {@link XAvroGenericRecordKafkaSerializer} does when a record cannot be serialized:
 * rethrow the exception, or return the bytes to send instead (null sends a null value).
 */
@FunctionalInterface
public interface XAvroGenericRecordSerializationExceptionHandler {

    byte[] handleException(String topic, XAvroGenericRecord data, SerializationException exception);
}
