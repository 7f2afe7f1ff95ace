/*
 * A generic reader that checks the writer schema against the allow and deny lists before decoding.
 * A rejected record is returned as an IgnoredGenericRecord built from the schema alone.
 */
package com.quabelor.messaging.serialization;

import com.quabelor.messaging.schema.IgnoredXAvroGenericRecord;

import java.io.IOException;
import java.util.Set;

import lombok.Setter;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.Decoder;

@Setter
class FilteringGenericDatumReader<D> extends GenericDatumReader<D> implements
        FilteringDatumReader {

    /**
     * These stay null until XAvroDeserializer sets them; with both null, every schema passes.
     */
    private Set<String> allowList;
    private Set<String> denyList;

    FilteringGenericDatumReader(Schema writer, Schema reader) {
        super(writer, reader);
    }

    @Override
    public D read(D reuse, Decoder in) throws IOException {
        if (messageSchemaPassesAllowAndDenyList(getSchema(), allowList, denyList)) {
            return super.read(reuse, in);
        } else {
            // The decoder is not read here; XAvroGenericRecordDeserializer spots this type and
            // wraps it.
            return (D) new IgnoredXAvroGenericRecord.IgnoredGenericRecord(getSchema());
        }
    }

}
