package com.quabelor.messaging.kafka.common.serialization;

import com.google.common.collect.Sets;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.serialization.Codec;

import fj.data.Either;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Filtering version of the standard deserializer, operating on an allow list and/or deny list.
 *
 */
public class XAvroGenericRecordFilteringKafkaDeserializer implements Deserializer<Either<XAvroGenericRecord, SerializationException>> {
    /**
     * Config key for the field which defines the allowlist of message types that will contain their fields and values
     *
     */
    public static final String FILTERING_GENERIC_RECORD_DESERIALIZER_ALLOWLIST_CONFIG = "xm.messaging.generic.deserializer.allowlist";

    /**
     * Config key for the field which defines the deny list of message types that will contain their fields and values
     *
     */
    public static final String FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG = "xm.messaging.generic.deserializer.denylist";


    /**
     *  Value for this configuration parameter should be a comma-delimited list or a Collection of
     *  type names to allow.
     */
    private Set<String> allowList;

    /**
     * Value for this configuration parameter should be a comma-delimited list or a Collection of
     * type names to deny.
     */
    private Set<String> denyList;

    @Override
    public Either<XAvroGenericRecord, SerializationException> deserialize(String topic, byte[] data) {
        try {
            // Only SerializationException is turned into a right value so the caller gets the
            // failure as data; any other exception from the codec still propagates.
            return Either.left(Codec.Avro.Generic.deserialize(topic, data, this.allowList, this.denyList));
        } catch (SerializationException e) {
            return Either.right(e);
        }
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        // Key deserializers are left unconfigured: both lists stay null and the at-least-one check
        // below is skipped.
        if (isKey) { return; }

        // A key that is present but mapped to null reaches initList's final branch and throws. A
        // list from an earlier configure call is kept when its key is absent now.
        if (configs.containsKey(FILTERING_GENERIC_RECORD_DESERIALIZER_ALLOWLIST_CONFIG)) {
            allowList = initList(FILTERING_GENERIC_RECORD_DESERIALIZER_ALLOWLIST_CONFIG, configs);
        }

        if (configs.containsKey(FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG)) {
            denyList = initList(FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG, configs);
        }

        // At least one list is required
        if (allowList == null && denyList == null) {
            throw new IllegalArgumentException(String.format(
                    "Failed to configure %s: one or both of %s and %s must be set",
                    XAvroGenericRecordFilteringKafkaDeserializer.class.getSimpleName(),
                    FILTERING_GENERIC_RECORD_DESERIALIZER_ALLOWLIST_CONFIG,
                    FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG));
        }

        // Both lists may be defined but they must mutually exclusive
        if (allowList != null && denyList != null) {
            // Sets.intersection is a view over both sets; any shared type name fails
            // configuration.
            Set<String> intersection = Sets.intersection(allowList, denyList);
            if (!intersection.isEmpty()) {
                throw new IllegalArgumentException(
                        "Duplicate entries between allow and denyLists: " + String.join(",", intersection));
            }
        }
    }
    @Override
    public void close() {
    }

    private Set<String> initList(String configKey, Map<String, ?> configs) {
        // Collection elements are copied as they are; the raw cast does not check that they are
        // Strings.
        if (configs.get(configKey) instanceof Collection) {
            return new HashSet<>((Collection)configs.get(configKey));
        } else if (configs.get(configKey) instanceof String) {
            // Split on commas with no trimming: "A,B" gives {"A","B"}, but "A, B" gives {"A","
            // B"}.
            return new HashSet<>(Arrays.asList(((String)configs.get(configKey)).split(",")));
        } else {
            throw new IllegalArgumentException(
                    String.format("Value of %s must be a comma-delimited list or a Collection of class names", configKey));
        }

    }
}
