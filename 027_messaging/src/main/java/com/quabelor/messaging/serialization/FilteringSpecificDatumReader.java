/*
 * A specific-record reader that checks the writer schema against the allow and deny lists before
 * decoding. A rejected record is returned as an IgnoredSpecificRecord built from the schema alone.
 */
package com.quabelor.messaging.serialization;

import com.quabelor.messaging.schema.IgnoredSpecificRecord;

import java.io.IOException;
import java.util.Set;

import lombok.Setter;

import org.apache.avro.Schema;
import org.apache.avro.io.Decoder;
import org.apache.avro.specific.SpecificDatumReader;

@Setter
public class FilteringSpecificDatumReader<D> extends SpecificDatumReader<D> implements
        FilteringDatumReader {

    /**
     * These stay null until XAvroDeserializer sets them; with both null, every schema passes.
     */
    private Set<String> allowList;
    private Set<String> denyList;

    FilteringSpecificDatumReader(Schema writer, Schema reader) {
        super(writer, reader);
    }

    @Override
    public D read(D reuse, Decoder in) throws IOException {
        if (messageSchemaPassesAllowAndDenyList(getSchema(), allowList, denyList)) {
            return super.read(reuse, in);
        } else {
            // The decoder is not read for a rejected record, so its field bytes stay unconsumed.
            return (D) new IgnoredSpecificRecord(getSchema());
        }
    }
}
