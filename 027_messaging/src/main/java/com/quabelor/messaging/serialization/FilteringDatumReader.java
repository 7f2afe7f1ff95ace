/*
 * Decides, from the writer schema's full name, whether a record should be decoded, skipped or
 * rejected. Implementers receive the lists through the two setters and call the default method at
 * the start of reading.
 */
package com.quabelor.messaging.serialization;

import java.util.Set;

import org.apache.avro.Schema;
import org.apache.kafka.common.errors.SerializationException;

public interface FilteringDatumReader {

    void setAllowList(Set<String> allowList);

    void setDenyList(Set<String> denyList);

    /**
     * Example with allowList {a.X} and denyList {a.Y}: a.X gives true, a.Y gives false, and a.Z
     * throws. With a null denyList, a.Z gives false instead of throwing.
     */
    default boolean messageSchemaPassesAllowAndDenyList(Schema writerSchema,
            Set<String> allowList, Set<String> denyList) {
        if (allowList == null && denyList == null) {
            return true;
        }

        if (allowList != null) {
            if (allowList.contains(writerSchema.getFullName())) {
                return true;
            } else if (denyList != null && !denyList.contains(writerSchema.getFullName())) {
                throw new SerializationException(String.format("Unable to deserialize record of type %s: this record type appears in neither the allowList nor the denyList for the deserializer.", writerSchema.getName()));
            }

            return false;
        } else {
            return !denyList.contains(writerSchema.getFullName());
        }
    }
}
