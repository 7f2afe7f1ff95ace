/*
 * Process-wide cache of Avro schemas, loaded on demand from classpath files under avro/. A schema
 * is requested by record class or canonical class name. On a miss, the topic segment of the class
 * name picks the file avro/<topic>.avsc, which is parsed into the single shared Schema.Parser, and
 * the name is looked up again among every type the parser knows. The static block registers three
 * custom logical types and their conversions once, when the class is initialized.
 */
package com.quabelor.messaging.schema;

import com.quabelor.messaging.exception.XAvroSchemaException;
import com.quabelor.messaging.serialization.DateAvroType;
import com.quabelor.messaging.serialization.UUIDBytesAvroType;
import com.quabelor.messaging.serialization.UUIDv1BytesAvroType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import lombok.NonNull;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.generic.GenericData;

public class XAvroSchemaRepository {

    private static final String SCHEMA_DIR = "avro/";

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * guarantees INSTANCE is created only once.
     */
    private static class Singleton {
        static final XAvroSchemaRepository INSTANCE = new XAvroSchemaRepository();
    }

    /**
     * The parser is the cache: it keeps every named type from every file it has parsed, and all
     * access to it is synchronized on this object.
     */
    private final Schema.Parser parser = new Schema.Parser();

    static {
        LogicalTypes.register("uuidBytes", UUIDBytesAvroType.getInstance());
        // Conversions are added to the global GenericData instance, so they apply to every generic
        // read and write in the process that uses it.
        GenericData.get().addLogicalTypeConversion(new UUIDBytesAvroType.UUIDBytesConversion());
        LogicalTypes.register("uuidV1Bytes", UUIDv1BytesAvroType.getInstance());
        GenericData.get().addLogicalTypeConversion(new UUIDv1BytesAvroType.UUIDv1BytesConversion());
        LogicalTypes.register("dateBytes", DateAvroType.getInstance());
        GenericData.get().addLogicalTypeConversion(new DateAvroType.DateConversion());
    }

    public static XAvroSchemaRepository getInstance() {
        return Singleton.INSTANCE;
    }

    private XAvroSchemaRepository() {}

    @NonNull
    public Schema getSchema(Class<? extends XAvroGenericRecord> recordType) {
        return this.getSchemaByClassName(recordType.getCanonicalName());
    }

    @NonNull
    public Schema getSchemaByClassName(String className) {
        // The lock covers the check, the load and the re-check, so two threads cannot parse the
        // same file at once; Avro's parser rejects a second definition of a name it already holds.
        synchronized (this.parser) {
            try {
                Schema schema = this.parser.getTypes().get(className);

                if (schema == null) {
                    loadAndParseSchemaByClassName(className);
                    // If the file loaded but does not define this exact name, for example because
                    // the type name or version segment differs, schema stays null and the next
                    // check throws.
                    schema = this.parser.getTypes().get(className);
                }
                if (schema == null) {
                    throw new XAvroSchemaException("No schema is defined for class " + className);
                }
                return schema;
            } catch (IOException ioe) {
                throw new UncheckedIOException("Unable to load schema for " + className, ioe);
            } catch (SchemaParseException spe) {
                throw new XAvroSchemaException("Parse error loading schema " + className, spe);
            }
        }
    }

    private static String getTopicFromClassName(String className) {
        String[] parts = className.split("\\.");
        // Needs at least seven dot-separated segments under the com.quabelor.messaging.schema
        // prefix.
        if (parts.length < 7 || !className.startsWith("com.quabelor.messaging.schema.")) {
            throw new XAvroSchemaException(className + " does not appear to be a valid record type: " +
                    "unable to determine topic from class name. " +
                    "(Should match 'com.quabelor.messaging.schema.<topic>.<version>.<RecordType>'");
        }
        // example:  className = com.quabelor.messaging.schema.startUserCreatesEvent.v1.RecordType
        //           parts     = [com, quabelor, messaging, schema, startUserCreatesEvent, v1, RecordType]
        return parts[4];
    }

    private void loadAndParseSchemaByClassName(String className) throws IOException {
        String topic = getTopicFromClassName(className);
        // com.quabelor.messaging.schema.startUserCreatesEvent.v1.RecordType gives
        // avro/startUserCreatesEvent.avsc; the version segment does not affect the path.
        String filePath = SCHEMA_DIR + topic + ".avsc";

        // The path is resolved from the classpath root through the class loader, without a leading
        // slash; try-with-resources closes the stream even when parsing fails.
        try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream(filePath)) {
            if (stream == null) {
                throw new FileNotFoundException("Unable to load schema file " + filePath);
            }
            // Parsing adds every named type in the file to the parser, so the returned schema is
            // not needed; the caller looks up the requested name afterwards.
            this.parser.parse(stream);
        }
    }
}
