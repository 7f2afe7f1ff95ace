package com.quabelor.messaging.serialization;

import com.quabelor.messaging.schema.IgnoredXAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.errors.SerializationException;

/**
 * Turns topic bytes into a concrete XAvroGenericRecord subclass. A shared XAvroDeserializer
 * decodes the bytes to a GenericRecord. Then the class whose fully qualified name equals the
 * schema's full name is loaded and built through its GenericRecord constructor. The filtering
 * overload first checks whether the reader skipped the record.
 */
final class XAvroGenericRecordDeserializer {

    /**
     * The unfiltered deserializer never produces IgnoredGenericRecord, so only the filtered
     * overload checks for it.
     */
    private static final XAvroDeserializer<GenericRecord> DESERIALIZER = XAvroDeserializer.newGenericRecordDeserializer();
    private static final XAvroDeserializer<GenericRecord> FILTERED_DESERIALIZER = XAvroDeserializer.newFilteringGenericRecordDeserializer();

    private XAvroGenericRecordDeserializer() {
    }

    static XAvroGenericRecord deserialize(String topic, byte[] bytes) {
        return instantiateXAvroGenericRecord(DESERIALIZER.deserialize(topic, bytes));
    }

    static XAvroGenericRecord deserialize(String topic, byte[] bytes, Set<String> allowList, Set<String> denyList) {
        GenericRecord genericRecord = FILTERED_DESERIALIZER.deserialize(topic, bytes, allowList, denyList);

        // A skipped record holds only its schema, so it is wrapped rather than instantiated by
        // reflection.
        if (genericRecord instanceof IgnoredXAvroGenericRecord.IgnoredGenericRecord) {
            return new IgnoredXAvroGenericRecord(genericRecord);
        } else {
            return instantiateXAvroGenericRecord(genericRecord);
        }
    }

    static XAvroGenericRecord instantiateXAvroGenericRecord(@NonNull GenericRecord record) {
        // For example, the schema full name com.quabelor.messaging.schema.voice.v1.Trace loads
        // Trace, and its GenericRecord constructor copies id and payload.
        final String schemaName = record.getSchema().getFullName();
        Constructor<? extends XAvroGenericRecord> ctor;
        try {
            Class<? extends XAvroGenericRecord> clazz = (Class<? extends XAvroGenericRecord>) Class.forName(schemaName);
            // Only a constructor taking exactly GenericRecord matches; any other parameter type
            // leads to NoSuchMethodException.
            ctor = clazz.getDeclaredConstructor(GenericRecord.class);
            return ctor.newInstance(record);
        } catch (ClassNotFoundException e) {
            throw new SerializationException("Could not find a class implementing the schema " + schemaName, e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException(String.format("Class %s does not implement a public constructor accepting a GenericRecord", schemaName), e);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // InvocationTargetException means the constructor itself threw; the underlying error
            // is kept as the cause.
            throw new SerializationException(String.format("Failed to call %s's public constructor with a GenericRecord argument", schemaName), e);
        }
    }
}
