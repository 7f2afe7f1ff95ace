/*
 * Round-trips revision records through the Kafka serializer, the filtering deserializer and the
 * Codec.Avro.Generic helpers, checking the byte layout and the schema lookups behind it. Every
 * payload starts with the zig-zag varint of the record's schema index within the topic, so the
 * same record gets a different first byte per topic while the Avro body stays the same. On
 * reading, that index picks writer and reader types, which may be different versions, and the
 * filtering deserializer returns an Either: left for a record, ignored ones included, right for a
 * SerializationException. Serializer failures go to a configurable handler that rethrows by
 * default.
 */
package com.quabelor.messaging.kafka.common.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quabelor.messaging.exception.XAvroSchemaException;
import com.quabelor.messaging.schema.IgnoredXAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.XAvroSchemaRepository;
import com.quabelor.messaging.schema.XAvroTopicSchema;
import com.quabelor.messaging.schema.revisions.v2.DailyShiftRecurrence;
import com.quabelor.messaging.schema.revisions.v2.DayOfWeek;
import com.quabelor.messaging.schema.revisions.v2.GroupReference;
import com.quabelor.messaging.schema.revisions.v2.GroupSupervisor;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v2.Shift;
import com.quabelor.messaging.schema.revisions.v2.WeeklyShiftRecurrence;
import com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision;
import com.quabelor.messaging.schema.revisions.v3.ShiftRevision;
import com.quabelor.messaging.serialization.Codec;

import fj.data.Either;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.Test;

/**
 * A revision record goes to the Kafka topic "revisions" as Avro binary prefixed by its
 * schema index in XAvroTopicSchema.REVISIONS, and comes back as an equal record.
 */
public class RevisionKafkaSerializationTest {

    /**
     * Fully qualified class name, which is also the Avro full name that the allow and deny lists
     * and getSchema().getFullName() are compared with.
     */
    private static final String GROUP_SUPERVISOR_REVISION = GroupSupervisorRevision.class.getName();

    /**
     * Random ids make each call a new record; every test compares against the instance it wrote,
     * so the randomness never affects equality.
     */
    private static GroupSupervisorRevision groupSupervisorRevision() {
        return GroupSupervisorRevision.builder()
                .id(UUID.randomUUID())
                .at(new Date(1_600_000_000_123L))
                .sequence(42L)
                .operation(Operation.INSERT)
                .by(new PersonReference(UUID.randomUUID()))
                .groupSupervisor(new GroupSupervisor(new PersonReference(UUID.randomUUID()), new GroupReference(UUID.randomUUID())))
                .build();
    }

    /**
     * Configures a new deserializer with one list, allow or deny by the key given, holding the
     * type names; false makes it a value deserializer rather than a key one.
     */
    private static XAvroGenericRecordFilteringKafkaDeserializer deserializer(String configKey, String typeNames) {
        XAvroGenericRecordFilteringKafkaDeserializer deserializer = new XAvroGenericRecordFilteringKafkaDeserializer();
        deserializer.configure(Collections.singletonMap(configKey, typeNames), false);
        return deserializer;
    }

    @Test
    public void revisionRecordSurvivesTheRevisionsTopic() {
        GroupSupervisorRevision revision = groupSupervisorRevision();

        // Only the topic name is passed; it selects the schema table the index comes from.
        byte[] bytes = new XAvroGenericRecordKafkaSerializer().serialize("revisions", revision);

        // RevisionAuditingService sends record.toAvroBinary(XAvroTopicSchema.REVISIONS); the Kafka
        // serializer must produce the same bytes.
        assertArrayEquals(revision.toAvroBinary(XAvroTopicSchema.REVISIONS), bytes);
        // Allow-listing the record's own type lets it through as a real record, not an ignored
        // one.
        Either<XAvroGenericRecord, SerializationException> read = deserializer(
                XAvroGenericRecordFilteringKafkaDeserializer.FILTERING_GENERIC_RECORD_DESERIALIZER_ALLOWLIST_CONFIG,
                GROUP_SUPERVISOR_REVISION).deserialize("revisions", bytes);
        assertTrue(read.isLeft());
        // Equality with the original covers every field, the nested person and group references
        // included.
        assertEquals(revision, read.left().value());
    }

    @Test
    public void schemaIndexBelongsToTheTopic() {
        GroupSupervisorRevision revision = groupSupervisorRevision();

        // v3 GroupSupervisorRevision is index 21 in REVISIONS and 31 in HISTORY; the index leads the
        // bytes as a zig-zag varint (2 * index).
        byte[] revisions = Codec.Avro.Generic.serialize(XAvroTopicSchema.REVISIONS, revision);
        byte[] history = Codec.Avro.Generic.serialize(XAvroTopicSchema.HISTORY, revision);
        // Index 21 zig-zags to 42 and 31 to 62; both are below 128, so each index fits in the
        // single leading byte and the rest is the Avro body.
        assertEquals(42, revisions[0]);
        assertEquals(62, history[0]);
        // Comparing everything from the second byte on shows the topic changes only the index, not
        // the encoded fields.
        assertEquals(Arrays.toString(Arrays.copyOfRange(revisions, 1, revisions.length)),
                Arrays.toString(Arrays.copyOfRange(history, 1, history.length)));
        // Deserializing the HISTORY bytes under history resolves index 31 in that topic's table
        // and yields an equal record.
        assertEquals(revision, Codec.Avro.Generic.deserialize("history", history));
        // A suffix after the first hyphen names the same topic.
        assertEquals(revision, Codec.Avro.Generic.deserialize("revisions-staging", revisions));
    }

    @Test
    public void olderWriterSchemaIsReadAsTheRegisteredReaderType() {
        Shift shift = Shift.builder()
                .id(UUID.randomUUID())
                .group(new GroupReference(UUID.randomUUID()))
                .name("Night")
                .timezone("Europe/Berlin")
                .start(new Date(1_600_000_000_000L))
                .end(new Date(1_600_028_800_000L))
                .recurrence(WeeklyShiftRecurrence.builder().repeatEvery(1).onDays(Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)).build())
                .build();
        ShiftRevision written = ShiftRevision.builder()
                .id(UUID.randomUUID()).at(new Date(1_600_000_000_500L)).sequence(7L).operation(Operation.UPDATE).shift(shift).build();

        // Written by the v3 class; the type that comes back is the one the index registers as
        // reader.
        XAvroGenericRecord read = Codec.Avro.Generic.deserialize("revisions", written.toAvroBinary(XAvroTopicSchema.REVISIONS));

        // Index 16 registers v3 ShiftRevision as writer and v5 ShiftRevision (holding a v4 Shift) as reader.
        com.quabelor.messaging.schema.revisions.v5.ShiftRevision revision = (com.quabelor.messaging.schema.revisions.v5.ShiftRevision) read;
        assertEquals(written.getId(), revision.getId());
        assertEquals(written.getSequence(), revision.getSequence());
        assertEquals(Operation.UPDATE, revision.getOperation());
        // The nested shift comes back as the v4 type, yet its recurrence must still equal the v2
        // recurrence that was written.
        com.quabelor.messaging.schema.revisions.v4.Shift readShift = revision.getShift();
        assertEquals(shift.getId(), readShift.getId());
        assertEquals(shift.getGroup(), readShift.getGroup());
        assertEquals(shift.getName(), readShift.getName());
        assertEquals(shift.getStart(), readShift.getStart());
        assertEquals(shift.getEnd(), readShift.getEnd());
        assertEquals(shift.getRecurrence(), readShift.getRecurrence());
    }

    @Test
    public void dailyShiftWithoutAnEndSurvivesTheRevisionsTopic() {
        // The daily recurrence sets only every; its end is left unset, which writing and reading
        // must accept.
        Shift shift = Shift.builder()
                .id(UUID.randomUUID())
                .group(new GroupReference(UUID.randomUUID()))
                .name("Day")
                .start(new Date(1_600_000_000_000L))
                .end(new Date(1_600_028_800_000L))
                .recurrence(DailyShiftRecurrence.builder().every(1).build())
                .build();
        ShiftRevision written = ShiftRevision.builder()
                .id(UUID.randomUUID()).at(new Date(1_600_000_000_500L)).sequence(8L).operation(Operation.INSERT).shift(shift).build();

        // Written with the Kafka serializer and read with Codec directly, so both paths must agree
        // on the layout.
        byte[] bytes = new XAvroGenericRecordKafkaSerializer().serialize("revisions", written);

        // The recurrence's end is optional in the schema, as it is for the other recurrences.
        com.quabelor.messaging.schema.revisions.v5.ShiftRevision read =
                (com.quabelor.messaging.schema.revisions.v5.ShiftRevision) Codec.Avro.Generic.deserialize("revisions", bytes);
        assertEquals(shift.getRecurrence(), read.getShift().getRecurrence());
    }

    @Test
    public void serializationFailuresGoToTheConfiguredHandler() {
        GroupSupervisorRevision revision = groupSupervisorRevision();
        XAvroGenericRecordKafkaSerializer serializer = new XAvroGenericRecordKafkaSerializer();
        try {
            // Without a handler configured, a type missing from the events table surfaces as
            // SerializationException.
            serializer.serialize("events", revision);
            fail("a record type not registered in the topic must not serialize");
        } catch (SerializationException expected) {
            // the default handler rethrows
        }

        // One slot per topic, 0 for events and 1 for any other, so the cause of each failure can
        // be checked separately.
        final SerializationException[] handled = new SerializationException[2];
        XAvroGenericRecordSerializationExceptionHandler handler = (topic, data, e) -> {
            assertSame(revision, data);
            handled["events".equals(topic) ? 0 : 1] = e;
            // Returning null makes the serializer's result null, which the asserts below expect.
            return null;
        };
        Map<String, Object> configs = new HashMap<>();
        configs.put(XAvroGenericRecordKafkaSerializer.GENERIC_RECORD_SERIALIZER_EXCEPTION_HANDLER_CONFIG, handler);
        // The handler is passed as an object under the serializer's own key, and configure runs
        // before the calls below.
        serializer.configure(configs, false);

        assertNull(serializer.serialize("events", revision));
        assertNull(serializer.serialize("nosuchtopic", revision));
        // A known topic without the type fails with a SerializationException as cause; an unknown
        // topic fails with IllegalArgumentException as cause.
        assertTrue(handled[0].getCause() instanceof SerializationException);
        assertTrue(handled[1].getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void deserializerFiltersAndReportsUnknownIndexes() {
        byte[] bytes = groupSupervisorRevision().toAvroBinary(XAvroTopicSchema.REVISIONS);

        Either<XAvroGenericRecord, SerializationException> denied = deserializer(
                XAvroGenericRecordFilteringKafkaDeserializer.FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG,
                GROUP_SUPERVISOR_REVISION).deserialize("revisions", bytes);
        // A deny-listed type still comes back as left, but as IgnoredXAvroGenericRecord that keeps
        // its schema, so callers can tell what was skipped.
        assertTrue(denied.left().value() instanceof IgnoredXAvroGenericRecord);
        assertEquals(GROUP_SUPERVISOR_REVISION, denied.left().value().getSchema().getFullName());

        // Index 63 (zig-zag 126) is registered in no topic.
        Either<XAvroGenericRecord, SerializationException> unknown = deserializer(
                XAvroGenericRecordFilteringKafkaDeserializer.FILTERING_GENERIC_RECORD_DESERIALIZER_DENYLIST_CONFIG,
                GROUP_SUPERVISOR_REVISION).deserialize("revisions", new byte[] {126});
        // The lone byte carries no body; the unknown index comes back as right, with
        // XAvroSchemaException as the cause.
        assertTrue(unknown.isRight());
        assertTrue(unknown.right().value().getCause() instanceof XAvroSchemaException);

        try {
            // An empty config must fail in configure itself, before any message is read.
            new XAvroGenericRecordFilteringKafkaDeserializer().configure(new HashMap<String, Object>(), false);
            fail("a value deserializer needs an allow or a deny list");
        } catch (IllegalArgumentException expected) {
            // neither list configured
        }
    }

    @Test
    public void schemaRepositoryRejectsUnknownTypes() {
        // Each probe fails at a different step: a type missing from an existing topic file, a
        // class outside the schema package, and a topic with no schema file.
        XAvroSchemaRepository repository = XAvroSchemaRepository.getInstance();
        try {
            repository.getSchemaByClassName("com.quabelor.messaging.schema.revisions.v9.Unknown");
            fail("a type the topic file does not define has no schema");
        } catch (XAvroSchemaException expected) {
            // no type of that name
        }
        try {
            repository.getSchemaByClassName("java.lang.String");
            fail("a class outside com.quabelor.messaging.schema names no topic");
        } catch (XAvroSchemaException expected) {
            // no topic segment
        }
        try {
            repository.getSchemaByClassName("com.quabelor.messaging.schema.nosuchtopic.v1.Unknown");
            // A missing schema file surfaces as UncheckedIOException, not as XAvroSchemaException
            // like the other two.
            fail("a topic without a schema file cannot be loaded");
        } catch (UncheckedIOException expected) {
            // avro/nosuchtopic.avsc is missing
        }
    }
}
