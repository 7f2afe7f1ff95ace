package com.quabelor.messaging.serialization;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroTopicSchema;

import java.util.Set;

import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificRecord;

/**
 * Contains custom serializers and deserializers for use with a Kafka-based messaging
 * platform.<br><br>
 *
 * Specifically, this class exposes serializers and deserializers for working with binary Avro-encoded
 * data in three forms:
 * <ol>
 *     <li>For serializing/deserializing message instances of subclasses of
 *     {@link XAvroGenericRecord}, use {@link #Avro.Generic}</li>
 *     <li>For serializing/deserializing generic {@link GenericRecord} instances directly into/from
 *     binary Avro, use {@link #Avro.Generic}</li>
 *     <li>For serializing/deserializing message instances of subclasses of
 *     {@link org.apache.avro.specific.SpecificRecord}, use
 *     {@link #Avro.Specific}</li>
 * </ol>
 *
 * In each of the above cases, the message being (de)serialized must be associated with a schema that
 * has been defined in the {@link XAvroTopicSchema} of its topic; the index of that schema precedes
 * the encoded record data.
 */
public final class Codec {
    /**
     * This class only holds the nested codec classes and is never instantiated.
     */
    private Codec() {}


    /**
     * Contains static methods for serializing and deserializing different supported forms of Avro
     * data to Kafka.
     */
    public static class Avro {
        /**
         * This class only holds the nested codec classes and is never instantiated.
         */
        private Avro() {}

        /**
         * Contains static methods for serializing and deserializing:
         * <ul>
         *   <li>{@link XAvroGenericRecord} instances</li>
         *   <li>generic {@link GenericRecord} instances</li>
         * </ul>
         *
         * To the Avro binary format and prefixes the data indicating its schema type to the message,
         * and provides methods for DEserializing that data back into {@link XAvroGenericRecord}s. These
         * deserialize operations attempt to instantiate and return an instance of the actual Java
         * class corresponding to the schema associated with the record.
         */
        public static class Generic {
            /**
             * Only static entry points are used, so no instances are made.
             */
            private Generic() {}

            /**
             * Serializes the provided {@link XAvroGenericRecord}
             * instance into a byte array containing its raw in-memory binary Avro representation with
             * the index of the record's schema prepended as its "magic byte". The schema index is
             * retrieved from the backing {@link XAvroTopicSchema} with
             * topic name corresponding to the provided {@code topic} parameter.
             *
             * @param topic Topic name under which this schema is registered.
             *
             * @param record The instance to be serialized.
             *
             * @return A byte array containing the raw in-memory binary Avro representation of the
             *         provided {@code record}
             *
             * @throws org.apache.kafka.common.errors.SerializationException If the record's schema
             *             has no index in the backing {@link XAvroTopicSchema} for {@code topic}, or
             *             if an error occurs while serializing {@code record} to its binary Avro
             *             representation
             */
            public static byte[] serialize(@NonNull String topic, @NonNull XAvroGenericRecord record) {
                // The topic name is resolved before the serializer's try block, so an exception
                // from that lookup reaches the caller as is, not wrapped in a
                // SerializationException.
                return XAvroGenericRecordSerializer.serialize(topic, record);
            }

            /**
             * Serializes the provided {@link XAvroGenericRecord}
             * instance into a byte array containing its raw in-memory binary Avro representation with
             * the index of the record's schema prepended as its "magic byte". The schema index is read
             * directly from the backing {@link XAvroTopicSchema}.
             *
             * @param topic Topic schema under which this schema is registered.
             *
             * @param record The instance to be serialized.
             *
             * @return A byte array containing the raw in-memory binary Avro representation of the
             *         provided {@code record}
             *
             * @throws org.apache.kafka.common.errors.SerializationException If the record's schema
             *             has no index in the backing {@link XAvroTopicSchema}, or if an error
             *             occurs while serializing {@code record} to its binary Avro representation
             */
            public static byte[] serialize(@NonNull XAvroTopicSchema topic,
                                           @NonNull XAvroGenericRecord record) {
                // This overload skips the lookup by name and uses the given topic schema directly.
                // Only a missing schema index or an encoding failure becomes a
                // SerializationException.
                return XAvroGenericRecordSerializer.serialize(topic, record);
            }

            /**
             * Serializes the provided {@link GenericRecord}
             * instance into a byte array containing its raw in-memory binary Avro representation with
             * the index of the record's schema prepended as its "magic byte". The schema index is
             * retrieved from the backing {@link XAvroTopicSchema} with
             * topic name corresponding to the provided {@code topic} parameter.
             *
             * @param topic Topic name under which this schema is registered.
             *
             * @param record The instance to be serialized.
             *
             * @return A byte array containing the raw in-memory binary Avro representation of the
             *         provided {@code record}
             *
             * @throws org.apache.kafka.common.errors.SerializationException If the record's schema
             *             has no index in the backing {@link XAvroTopicSchema} for {@code topic}, or
             *             if an error occurs while serializing {@code record} to its binary Avro
             *             representation
             */
            public static byte[] serialize(@NonNull String topic, @NonNull GenericRecord record) {
                // As with the XAvroGenericRecord overload, the topic name lookup runs outside the
                // serializer's try block, so its exceptions are not wrapped.
                return XAvroGenericRecordSerializer.serialize(topic, record);
            }

            /**
             * Serializes the provided {@link GenericRecord}
             * instance into a byte array containing its raw in-memory binary Avro representation with
             * the index of the record's schema prepended as its "magic byte". The schema index is read
             * directly from the backing {@link XAvroTopicSchema}.
             *
             * @param topic Topic schema under which this schema is registered.
             *
             * @param record The instance to be serialized.
             *
             * @return A byte array containing the raw in-memory binary Avro representation of the
             *         provided {@code record}
             *
             * @throws org.apache.kafka.common.errors.SerializationException If the record's schema
             *             has no index in the backing {@link XAvroTopicSchema}, or if an error
             *             occurs while serializing {@code record} to its binary Avro representation
             */
            public static byte[] serialize(@NonNull XAvroTopicSchema topic,
                                           @NonNull GenericRecord record) {
                // The record's own schema is the writer schema, and its index in this topic schema
                // becomes the leading value of the output.
                return XAvroGenericRecordSerializer.serialize(topic, record);
            }

            /**
             * Deserializes the provided {@code   byte[]   }'s Avro binary data and returns it as an
             * instance of {@link XAvroGenericRecord}, provided such a class has been
             * implemented and a corresponding {@link org.apache.avro.Schema} has
             * been defined for the record. Otherwise, a
             * {@link org.apache.kafka.common.errors.SerializationException} is thrown.
             *
             * @param topic Topic name under which this schema is registered.
             *
             * @param data The raw binary Avro data to be deserialized
             *
             * @return An {@link XAvroGenericRecord} instance
             *         representing the raw Avro data from {@code data}.
             */
            public static XAvroGenericRecord deserialize(@NonNull String topic, @NonNull byte[] data) {
                // This path uses the non-filtering reader, so every schema in the topic is decoded
                // and must map to a loadable class with a GenericRecord constructor. Otherwise a
                // SerializationException is thrown.
                return XAvroGenericRecordDeserializer.deserialize(topic, data);
            }

            /**
             * Deserializes the provided {@code   byte[]   }'s Avro binary data and returns it as an
             * instance of {@link XAvroGenericRecord}, provided such a class has been
             * implemented and a corresponding {@link org.apache.avro.Schema} has
             * been defined for the record. Otherwise, a
             * {@link org.apache.kafka.common.errors.SerializationException} is thrown.
             *
             * @param topic Topic name under which this schema is registered.
             *
             * @param data The raw binary Avro data to be deserialized
             *
             * @param allowList An (optional) allowlist: a set of all fully-qualified schema names that
             *                  this codec instance should handle.
             *
             * @param denyList An (optional) denylist: a set of all fully-qualified schema names that
             *                 this codec instance should ignore when deserializing event data.
             *
             * @return An {@link XAvroGenericRecord} instance
             *         representing the raw Avro data from {@code data}.
             */
            public static XAvroGenericRecord deserialize(@NonNull String topic,
                                                         @NonNull byte[] data,
                                                         Set<String> allowList,
                                                         Set<String> denyList) {
                // The filtering rules compare schema full names. If both lists are null,
                // everything is accepted. If only allowList is given, unlisted names are ignored.
                // If only denyList is given, listed names are ignored. If both are given,
                // allowList wins, and a name in neither list throws. An ignored record comes back
                // as an IgnoredXAvroGenericRecord, not the concrete class, so callers should check
                // for it.
                return XAvroGenericRecordDeserializer.deserialize(
                        topic,
                        data,
                        allowList,
                        denyList
                );
            }

            /**
             * This loads the class whose fully qualified name equals the record schema's full name
             * (namespace plus name) and calls its GenericRecord constructor. It decodes no bytes;
             * it only maps an existing record.
             */
            public static XAvroGenericRecord instantiateXAvroGenericRecord(@NonNull GenericRecord record) {
                return XAvroGenericRecordDeserializer.instantiateXAvroGenericRecord(record);
            }

        }


        /**
         * Contains static methods for serializing and deserializing instances of
         * {@link org.apache.avro.specific.SpecificRecord} to and from
         * Avro binary data, respectively, with support for automatically resolving
         * readers/writers schema differences and filtering messages by schema.
         */
        public static class Specific {
            /**
             * Only static entry points are used, so no instances are made.
             */
            private Specific() {}

            /**
             * Serializes the provided {@code org.apache.avro.specific.SpecificRecord}
             * instance into a byte array containing its raw in-memory binary Avro representation with
             * the index of the record's schema prepended as its "magic byte". The schema index is
             * retrieved from the backing {@link XAvroTopicSchema} with
             * topic name corresponding to the provided {@code topic} parameter.
             *
             * @param topic Topic name under which this schema is registered.
             *
             * @param record The instance to be serialized.
             *
             * @return A byte array containing the raw in-memory binary Avro representation of the
             *         provided {@code record}
             */
            public static byte[] serialize(@NonNull String topic, @NonNull SpecificRecord record) {
                return XAvroSpecificRecordSerializer.serialize(topic, record);
            }

            /**
             * Deserializes the provided {@code byte[]}'s Avro binary data and returns it as an
             * instance of a subclass of {@code org.apache.avro.specific.SpecificRecord}.
             *
             * @param <T> A subtype of {@code SpecificRecord}
             * @param topic Topic name under which this schema is registered.
             *
             * @param data The raw binary Avro data to be deserialized
             *
             * @return A {@code org.apache.avro.specific.SpecificRecord} instance
             *         representing the raw Avro data from {@code data}.
             */
            public static <T extends SpecificRecord> T deserialize(@NonNull String topic, @NonNull byte[] data) {
                // T is chosen by the caller, and nothing here checks it against the type of the
                // decoded record, so a wrong T only shows up where the caller uses the result.
                return XAvroSpecificRecordDeserializer.deserialize(topic, data);
            }

            /**
             * Deserializes the provided {@code byte[]}'s Avro binary data and returns it as an
             * instance of a subclass of {@code org.apache.avro.specific.SpecificRecord}.
             *
             * @param <T> A subtype of {@code SpecificRecord}
             * @param topic Topic name under which this schema is registered.
             *
             * @param data The raw binary Avro data to be deserialized
             *
             * @param allowList An (optional) allowlist: a set of all fully-qualified schema names that
             *                  this codec instance should handle.
             *
             * @param denyList An (optional) denylist: a set of all fully-qualified schema names that
             *                 this codec instance should ignore when deserializing event data.
             *
             * @return A {@code org.apache.avro.specific.SpecificRecord} instance
             *         representing the raw Avro data from {@code data}.
             */
            public static <T extends SpecificRecord> T deserialize(@NonNull String topic,
                                                                   @NonNull byte[] data,
                                                                   Set<String> allowList,
                                                                   Set<String> denyList) {
                // The allowList and denyList take the same schema full names as the generic
                // overload. Passing null for a list leaves that list unset.
                return XAvroSpecificRecordDeserializer.deserialize(
                        topic,
                        data,
                        allowList,
                        denyList
                );
            }

        }

    }

}
