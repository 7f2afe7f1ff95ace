package com.quabelor.messaging.serialization;

import java.util.Set;

import lombok.NonNull;

import org.apache.avro.specific.SpecificRecord;

/**
 * Internal helper that uses {@link XAvroDeserializer} for deserializing Avro payloads into an {@link
 * org.apache.avro.specific.SpecificRecord}.
 */
final class XAvroSpecificRecordDeserializer {
  /**
   * The plain and filtering deserializers are separate instances, each shared by every call.
   */
  private static final XAvroDeserializer<SpecificRecord> DESERIALIZER =
      XAvroDeserializer.newSpecificRecordDeserializer();

  private static final XAvroDeserializer<SpecificRecord> FILTERED_DESERIALIZER =
      XAvroDeserializer.newFilteringSpecificRecordDeserializer();

  private XAvroSpecificRecordDeserializer() {
  }

  /**
   * Deserialize the data into a SpecificRecord.
   *
   * @param topic topic associated with the data
   * @param data  serialized bytes
   * @param <T>   the expected type (caller's responsibility to ensure correctness)
   * @return deserialized object
   */
  static <T extends SpecificRecord> T deserialize(@NonNull String topic, @NonNull byte[] data) {
    // The cast is unchecked: a wrong T shows up as a ClassCastException at the caller's
    // assignment, not here.
    return (T) DESERIALIZER.deserialize(topic, data);
  }

  /**
   * Deserialize the data into a SpecificRecord using the filtering deserializer.
   *
   * @param topic topic associated with the data
   * @param data serialized bytes
   * @param allowList fields of {@link SpecificRecord} to include
   * @param denyList fields of {@link SpecificRecord} to exclude
   * @param <T> the expected type (caller's responsibility to ensure correctness)
   * @return deserialized object
   */
  static <T extends SpecificRecord> T deserialize(@NonNull String topic, @NonNull byte[] data, Set<String> allowList,
      Set<String> denyList) {
    // allowList and denyList are passed through as given. Only topic and data carry the null
    // checks.
    return (T) FILTERED_DESERIALIZER.deserialize(topic, data, allowList, denyList);
  }
}
