/*
 * Binds each named topic to a fixed set of Avro record classes, each held under a non-negative
 * integer index, so that a schema can be found from its index and an index from its schema. Each
 * constant is built from register calls, which choose a base type (XAvroGenericRecord or
 * SpecificRecord) from the writer class. The constructor then checks that all of a topic's
 * registrations share one base type and have distinct indexes, and fills two maps: index to
 * Registration, and writer schema to index. getWriterSchema and getReaderSchema resolve a
 * Registration's class to a schema on each call, while getSchemaIndex reads the reverse map. Any
 * exception while a constant is built happens during enum initialization, so the whole enum fails
 * to load.
 */
package com.quabelor.messaging.schema;

import com.quabelor.messaging.exception.XAvroException;
import com.quabelor.messaging.exception.XAvroSchemaException;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;

/**
 * A topic (e.g. audits, notifications, etc) can contain records of multiple types.
 * <p>
 * This class specifies which schemas belong to which topic, and assigns each schema an index within the topic.
 * To change the schema under a given index, create a new version of the schema and use it in this class.
 * <p>
 * A registration may also name a separate reader type. The reader schema is used for deserializing
 * messages that were serialized with the writer schema registered under the same index.
 */
public enum XAvroTopicSchema {

    /**
     * Indexes 2 and 4 are absent, and only duplicate indexes are rejected, so gaps are allowed;
     * getWriterSchema(2) and getReaderSchema(2) return null. The v1 and v2 classes that share a
     * simple name are distinct classes, each with its own index. For example, v1 EventCreatedAudit
     * is 0 and v2 EventCreatedAudit is 3.
     */
    AUDITS(
        "audits",
        register(0, com.quabelor.messaging.schema.audits.v1.EventCreatedAudit.class),
        register(1, com.quabelor.messaging.schema.audits.v1.VendorResponseReceivedAudit.class),
        register(3, com.quabelor.messaging.schema.audits.v2.EventCreatedAudit.class),
        register(5, com.quabelor.messaging.schema.audits.v2.ResponseReceivedAudit.class),
        register(6, com.quabelor.messaging.schema.audits.v2.VendorResponseReceivedAudit.class),
        register(7, com.quabelor.messaging.schema.audits.v2.Trace.class),
        register(8, com.quabelor.messaging.schema.audits.v2.EventCompletedAudit.class),
        register(9, com.quabelor.messaging.schema.audits.v2.EventSuspendedAudit.class),
        register(10, com.quabelor.messaging.schema.audits.v2.EventResumedAudit.class),
        register(11, com.quabelor.messaging.schema.audits.v2.EventTerminatedAudit.class)
    ),
    /**
     * These classes come from the events package and are separate from the audits classes with the
     * same simple names. Their indexes run 0 to 5 without gaps.
     */
    EVENTS(
            "events",
            register(0, com.quabelor.messaging.schema.events.v1.EventCreatedAudit.class),
            register(1, com.quabelor.messaging.schema.events.v2.EventCreatedAudit.class),
            register(2, com.quabelor.messaging.schema.events.v2.Trace.class),
            register(3, com.quabelor.messaging.schema.events.v2.EventTerminatedAudit.class),
            register(4, com.quabelor.messaging.schema.events.v2.EventSuspendedAudit.class),
            register(5, com.quabelor.messaging.schema.events.v2.EventResumedAudit.class)
    ),
    NOTIFICATIONS(
        "notifications",
        register(0, com.quabelor.messaging.schema.notifications.v1.Notification.class),
        register(1, com.quabelor.messaging.schema.notifications.v2.Notification.class),
        register(2, com.quabelor.messaging.schema.notifications.v2.Trace.class)
    ),
    /**
     * All nineteen entries use the one-class register, so each index is read with the same class
     * it was written with.
     */
    REMINDERS(
        "reminders",
        register(0, com.quabelor.messaging.schema.reminders.v1.PersonOnCallReminder.class),
        register(1, com.quabelor.messaging.schema.reminders.v1.ShiftStartReminder.class),
        register(2, com.quabelor.messaging.schema.reminders.v1.TrialDeletionReminder.class),
        register(3, com.quabelor.messaging.schema.reminders.v1.TrialExpiryReminder.class),
        register(4, com.quabelor.messaging.schema.reminders.v1.TrialExtendedReminder.class),
        register(5, com.quabelor.messaging.schema.reminders.v1.EventsPropertyIndexerReminder.class),
        register(6, com.quabelor.messaging.schema.reminders.v1.IntegrationBuilderProvisioningReminder.class),
        register(7, com.quabelor.messaging.schema.reminders.v1.CheckEventTimeoutReminder.class),
        register(8, com.quabelor.messaging.schema.reminders.v1.TraceReminder.class),
        register(9, com.quabelor.messaging.schema.reminders.v1.CheckWctpNotificationResponsesReminder.class),
        register(10, com.quabelor.messaging.schema.reminders.v1.ProcessImportDataReminder.class),
        register(11, com.quabelor.messaging.schema.reminders.v1.CheckSnppNotificationResponsesReminder.class),
        register(12, com.quabelor.messaging.schema.reminders.v1.NotificationEventReminder.class),
        register(13, com.quabelor.messaging.schema.reminders.v1.CalendarBasedRotationReminder.class),
        register(14, com.quabelor.messaging.schema.reminders.v1.ScheduledMessageReminder.class),
        register(15, com.quabelor.messaging.schema.reminders.v1.DbSequencerReminder.class),
        register(16, com.quabelor.messaging.schema.reminders.v1.ConferenceStatusReminder.class),
        register(17, com.quabelor.messaging.schema.reminders.v1.AbandonedNotificationCheckReminder.class),
        register(18, com.quabelor.messaging.schema.reminders.v1.SimpleReminder.class)
    ),
    RESPONSES(
        "responses",
        register(0, com.quabelor.messaging.schema.responses.v1.Response.class),
        register(1, com.quabelor.messaging.schema.responses.v2.Response.class),
        register(2, com.quabelor.messaging.schema.responses.v2.Trace.class),
        register(3, com.quabelor.messaging.schema.responses.v2.VendorResponse.class)
    ),
    /**
     * Indexes 16 and 29 pair an older writer with v5 ShiftRevision as reader, so
     * getWriterSchema(16) gives the v3 schema and getReaderSchema(16) gives the v5 one. Indexes 30
     * and 31 name the same class twice, which behaves exactly like the one-class register. Because
     * only writer schemas are indexed, getSchemaIndex on the v5 ShiftRevision schema returns 30,
     * never 16 or 29.
     */
    REVISIONS(
        "revisions",
        register(0, com.quabelor.messaging.schema.revisions.v1.EventRevision.class),
        register(1, com.quabelor.messaging.schema.revisions.v1.VendorResponseRevision.class),
        register(2, com.quabelor.messaging.schema.revisions.v2.EventRevision.class),
        register(3, com.quabelor.messaging.schema.revisions.v2.VendorResponseRevision.class),
        register(4, com.quabelor.messaging.schema.revisions.v2.ResponseRevision.class),
        register(5, com.quabelor.messaging.schema.revisions.v2.Trace.class),
        register(6, com.quabelor.messaging.schema.revisions.v3.EventRevision.class),
        register(7, com.quabelor.messaging.schema.revisions.v2.OnCallReminderConfigRevision.class),
        register(8, com.quabelor.messaging.schema.revisions.v2.NotificationFilterRevision.class),
        register(9, com.quabelor.messaging.schema.revisions.v2.PersonRevision.class),
        register(10, com.quabelor.messaging.schema.revisions.v2.GroupRevision.class),
        register(11, com.quabelor.messaging.schema.revisions.v2.GroupSupervisorRevision.class),
        register(12, com.quabelor.messaging.schema.revisions.v3.EventAnnotationRevision.class),
        register(13, com.quabelor.messaging.schema.revisions.v2.ShiftRevision.class),
        register(14, com.quabelor.messaging.schema.revisions.v2.ShiftMemberRevision.class),
        register(15, com.quabelor.messaging.schema.revisions.v3.EventMessageRevision.class),
        register(16, com.quabelor.messaging.schema.revisions.v3.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
        register(17, com.quabelor.messaging.schema.revisions.v3.ShiftMemberRevision.class),
        register(18, com.quabelor.messaging.schema.revisions.v4.EventRevision.class),
        register(19, com.quabelor.messaging.schema.revisions.v4.EventAnnotationRevision.class),
        register(20, com.quabelor.messaging.schema.revisions.v3.GroupRevision.class),
        register(21, com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision.class),
        register(22, com.quabelor.messaging.schema.revisions.v3.OnCallReminderConfigRevision.class),
        register(23, com.quabelor.messaging.schema.revisions.v4.EventMessageRevision.class),
        register(24, com.quabelor.messaging.schema.revisions.v3.PersonRevision.class),
        register(25, com.quabelor.messaging.schema.revisions.v1.NotificationRevision.class),
        register(26, com.quabelor.messaging.schema.revisions.v4.TemporaryAbsenceRevision.class),
        register(27, com.quabelor.messaging.schema.revisions.v1.ShiftOccurrence.class),
        register(28, com.quabelor.messaging.schema.revisions.v1.ShiftOccurrenceRevision.class),
        register(29, com.quabelor.messaging.schema.revisions.v4.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
        register(30, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
        register(31,  com.quabelor.messaging.schema.revisions.v1.ExclusionRevision.class, com.quabelor.messaging.schema.revisions.v1.ExclusionRevision.class)
    ),
    /**
     * Indexes 21 and 23 read v1 and v2 SimpleJob messages as v3 SimpleJob, whose own writer index
     * is 24. The reference and Vector classes from 27 on are registered the same way as the job
     * classes.
     */
    SCHEDULING(
        "scheduling",
        register(0, com.quabelor.messaging.schema.scheduling.v1.DeleteJob.class),
        register(1, com.quabelor.messaging.schema.scheduling.v1.PersonOnCallJob.class),
        register(2, com.quabelor.messaging.schema.scheduling.v1.ScheduleTrigger.class),
        register(3, com.quabelor.messaging.schema.scheduling.v1.ShiftStartJob.class),
        register(4, com.quabelor.messaging.schema.scheduling.v1.TrialDeletionJob.class),
        register(5, com.quabelor.messaging.schema.scheduling.v1.TrialExpiryJob.class),
        register(6, com.quabelor.messaging.schema.scheduling.v1.TrialExtendedJob.class),
        register(7, com.quabelor.messaging.schema.scheduling.v1.EventsPropertyIndexerJob.class),
        register(8, com.quabelor.messaging.schema.scheduling.v1.IntegrationBuilderProvisioningJob.class),
        register(9, com.quabelor.messaging.schema.scheduling.v1.CheckEventTimeoutJob.class),
        register(10, com.quabelor.messaging.schema.scheduling.v1.TraceJob.class),
        register(11, com.quabelor.messaging.schema.scheduling.v1.CheckWctpNotificationResponsesJob.class),
        register(12, com.quabelor.messaging.schema.scheduling.v1.ProcessImportDataJob.class),
        register(13, com.quabelor.messaging.schema.scheduling.v1.CheckSnppNotificationResponsesJob.class),
        register(14, com.quabelor.messaging.schema.scheduling.v1.NotificationEventJob.class),
        register(15, com.quabelor.messaging.schema.scheduling.v1.CalendarBasedRotationJob.class),
        register(16, com.quabelor.messaging.schema.scheduling.v1.UpdateJob.class),
        register(17, com.quabelor.messaging.schema.scheduling.v1.ScheduledMessageJob.class),
        register(18, com.quabelor.messaging.schema.scheduling.v1.DbSequencerJob.class),
        register(19, com.quabelor.messaging.schema.scheduling.v1.ConferenceStatusJob.class),
        register(20, com.quabelor.messaging.schema.scheduling.v1.AbandonedNotificationCheckJob.class),
        register(21, com.quabelor.messaging.schema.scheduling.v1.SimpleJob.class, com.quabelor.messaging.schema.scheduling.v3.SimpleJob.class),
        register(22, com.quabelor.messaging.schema.scheduling.v1.DeleteAllJob.class),
        register(23, com.quabelor.messaging.schema.scheduling.v2.SimpleJob.class, com.quabelor.messaging.schema.scheduling.v3.SimpleJob.class),
        register(24, com.quabelor.messaging.schema.scheduling.v3.SimpleJob.class),
        register(25, com.quabelor.messaging.schema.scheduling.v2.DeleteJob.class),
        register(26, com.quabelor.messaging.schema.scheduling.v2.ScheduleTrigger.class),
        register(27, com.quabelor.messaging.schema.scheduling.v1.EventReference.class),
        register(28, com.quabelor.messaging.schema.scheduling.v1.Vector.class),
        register(29, com.quabelor.messaging.schema.scheduling.v1.ImportJobReference.class),
        register(30, com.quabelor.messaging.schema.scheduling.v1.JobReference.class),
        register(31, com.quabelor.messaging.schema.scheduling.v1.NotificationEventReference.class),
        register(32, com.quabelor.messaging.schema.scheduling.v1.NotificationReference.class),
        register(33, com.quabelor.messaging.schema.scheduling.v1.OrganizationReference.class),
        register(34, com.quabelor.messaging.schema.scheduling.v1.PersonReference.class),
        register(35, com.quabelor.messaging.schema.scheduling.v1.ShiftReference.class),
        register(36, com.quabelor.messaging.schema.scheduling.v2.JobReference.class)
    ),
    /**
     * v2 SMSNotification is index 1 here but index 0 in PROTOCOLS, so an index has meaning only
     * together with its topic constant.
     */
    SMS(
        "sms",
        register(0, com.quabelor.messaging.schema.sms.v1.SMSNotification.class),
        register(1, com.quabelor.messaging.schema.sms.v2.SMSNotification.class),
        register(2, com.quabelor.messaging.schema.sms.v2.Trace.class)
    ),
    VOICE(
        "voice",
        register(0, com.quabelor.messaging.schema.voice.v1.VoiceNotification.class),
        register(1, com.quabelor.messaging.schema.voice.v1.Trace.class)
    ),
    EMAIL(
        "email",
        register(0, com.quabelor.messaging.schema.email.v1.EmailNotification.class),
        register(1, com.quabelor.messaging.schema.email.v1.Trace.class)
    ),
    /**
     * Mixes classes from the sms, voice and email packages with protocols classes. The constructor
     * only requires that every writer class maps to the same base type in register.
     */
    PROTOCOLS(
            "protocols",
            register(0, com.quabelor.messaging.schema.sms.v2.SMSNotification.class),
            register(1, com.quabelor.messaging.schema.voice.v1.VoiceNotification.class),
            register(2, com.quabelor.messaging.schema.protocols.v1.WctpNotification.class),
            register(3, com.quabelor.messaging.schema.protocols.v1.GcmNotification.class),
            register(4, com.quabelor.messaging.schema.email.v1.EmailNotification.class),
            register(5, com.quabelor.messaging.schema.protocols.v1.FaxNotification.class),
            register(6, com.quabelor.messaging.schema.protocols.v1.SnppNotification.class),
            register(7, com.quabelor.messaging.schema.protocols.v1.Trace.class),
            register(8, com.quabelor.messaging.schema.protocols.v1.ConferenceNotification.class),
            register(9, com.quabelor.messaging.schema.protocols.v1.CallToJoinBridgeNotification.class),
            register(10, com.quabelor.messaging.schema.protocols.v1.ApplePushNotification.class)
    ),
    /**
     * Combines the audits and revisions classes under a new numbering. For example, audits v2
     * EventCreatedAudit is 3 in AUDITS but 2 here, and the revisions entries start at 10. Index 45
     * is absent. v2 PlanRevision is the reader for 39 and the writer for 56, so getSchemaIndex on
     * its schema returns 56.
     */
    HISTORY(
            "history",
            register(0, com.quabelor.messaging.schema.audits.v1.EventCreatedAudit.class),
            register(1, com.quabelor.messaging.schema.audits.v1.VendorResponseReceivedAudit.class),
            register(2, com.quabelor.messaging.schema.audits.v2.EventCreatedAudit.class),
            register(3, com.quabelor.messaging.schema.audits.v2.ResponseReceivedAudit.class),
            register(4, com.quabelor.messaging.schema.audits.v2.VendorResponseReceivedAudit.class),
            register(5, com.quabelor.messaging.schema.audits.v2.Trace.class),
            register(6, com.quabelor.messaging.schema.audits.v2.EventCompletedAudit.class),
            register(7, com.quabelor.messaging.schema.audits.v2.EventSuspendedAudit.class),
            register(8, com.quabelor.messaging.schema.audits.v2.EventResumedAudit.class),
            register(9, com.quabelor.messaging.schema.audits.v2.EventTerminatedAudit.class),
            // Revisions topic schemas
            register(10, com.quabelor.messaging.schema.revisions.v1.EventRevision.class),
            register(11, com.quabelor.messaging.schema.revisions.v1.VendorResponseRevision.class),
            register(12, com.quabelor.messaging.schema.revisions.v2.EventRevision.class),
            register(13, com.quabelor.messaging.schema.revisions.v2.VendorResponseRevision.class),
            register(14, com.quabelor.messaging.schema.revisions.v2.ResponseRevision.class),
            register(15, com.quabelor.messaging.schema.revisions.v2.Trace.class),
            register(16, com.quabelor.messaging.schema.revisions.v3.EventRevision.class),
            register(17, com.quabelor.messaging.schema.revisions.v2.OnCallReminderConfigRevision.class),
            register(18, com.quabelor.messaging.schema.revisions.v2.NotificationFilterRevision.class),
            register(19, com.quabelor.messaging.schema.revisions.v2.PersonRevision.class),
            register(20, com.quabelor.messaging.schema.revisions.v2.GroupRevision.class),
            register(21, com.quabelor.messaging.schema.revisions.v2.GroupSupervisorRevision.class),
            register(22, com.quabelor.messaging.schema.revisions.v3.EventAnnotationRevision.class),
            register(23, com.quabelor.messaging.schema.revisions.v2.ShiftRevision.class),
            register(24, com.quabelor.messaging.schema.revisions.v2.ShiftMemberRevision.class),
            register(25, com.quabelor.messaging.schema.revisions.v3.EventMessageRevision.class),
            register(26, com.quabelor.messaging.schema.revisions.v3.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
            register(27, com.quabelor.messaging.schema.revisions.v3.ShiftMemberRevision.class),
            register(28, com.quabelor.messaging.schema.revisions.v4.EventRevision.class),
            register(29, com.quabelor.messaging.schema.revisions.v4.EventAnnotationRevision.class),
            register(30, com.quabelor.messaging.schema.revisions.v3.GroupRevision.class),
            register(31, com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision.class),
            register(32, com.quabelor.messaging.schema.revisions.v3.OnCallReminderConfigRevision.class),
            register(33, com.quabelor.messaging.schema.revisions.v4.EventMessageRevision.class),
            register(34, com.quabelor.messaging.schema.revisions.v3.PersonRevision.class),
            register(35, com.quabelor.messaging.schema.revisions.v1.NotificationRevision.class),
            register(36, com.quabelor.messaging.schema.revisions.v4.TemporaryAbsenceRevision.class),
            register(37, com.quabelor.messaging.schema.revisions.v3.ResponseRevision.class),
            register(38, com.quabelor.messaging.schema.revisions.v1.ShiftOccurrence.class),
            register(39, com.quabelor.messaging.schema.revisions.v1.PlanRevision.class, com.quabelor.messaging.schema.revisions.v2.PlanRevision.class),
            register(40, com.quabelor.messaging.schema.revisions.v1.ShiftOccurrenceRevision.class),
            register(41, com.quabelor.messaging.schema.revisions.v1.DeviceRevision.class),
            register(42, com.quabelor.messaging.schema.revisions.v1.RoleRevision.class),
            register(43, com.quabelor.messaging.schema.revisions.v1.FormRevision.class),
            register(44, com.quabelor.messaging.schema.revisions.v1.PersonRoleRevision.class),
            register(46, com.quabelor.messaging.schema.revisions.v1.HolidayRevision.class),
            register(47, com.quabelor.messaging.schema.revisions.v1.RoleOnRoleRevision.class),
            register(48, com.quabelor.messaging.schema.revisions.v1.FunctionRevision.class),
            register(49, com.quabelor.messaging.schema.revisions.v1.RoleFunctionRevision.class),
            register(50, com.quabelor.messaging.schema.revisions.v1.FunctionPermissionRevision.class),
            register(51, com.quabelor.messaging.schema.revisions.v1.SiteRevision.class),
            register(52, com.quabelor.messaging.schema.revisions.v1.DeviceNameRevision.class),
            register(53, com.quabelor.messaging.schema.revisions.v4.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
            register(54, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class, com.quabelor.messaging.schema.revisions.v5.ShiftRevision.class),
            register(55,  com.quabelor.messaging.schema.revisions.v1.ExclusionRevision.class, com.quabelor.messaging.schema.revisions.v1.ExclusionRevision.class),
            register(56, com.quabelor.messaging.schema.revisions.v2.PlanRevision.class)
    );

    /**
     *
     * @param topicName The name of the Kafka topic.
     * @return XAvroTopicSchema for the specified Kafka topic.
     */
    public static XAvroTopicSchema fromTopicName(@NonNull String topicName) {
        // Upper-cases the name, then removes everything from the first hyphen that has at least
        // one character after it. Both "audits" and "audits-staging-2" therefore become AUDITS. A
        // name ending in a lone hyphen keeps it, so "audits-" becomes "AUDITS-". Lombok's @NonNull
        // makes a null name throw NullPointerException before this line runs.
        String canonicalTopicName = topicName.toUpperCase().replaceAll("-.+$","");
        // Enum.valueOf matches constant names exactly. A name that does not reduce to one, such as
        // "alerts" or "audits-", throws IllegalArgumentException instead of returning null.
        return XAvroTopicSchema.valueOf(canonicalTopicName);
    }

    // Register all schemas that are used with topic(s) managed by a xAvro instance.
    // Do not remove schema classes under any topic; this list should only have schemas added to it.

    /**
     * Return Registration for record type. Example usage:
     *
     * register(100, com.quabelor.messaging.schema.events.v1.EventCreatedAudit.class);
     *
     * @param index The index for the schema.
     * @param recordType The record type to be registered.
     * @return Registration of the type and the corresponding schema.
     */
    private static Registration register(int index, Class recordType) {
        // Passes the same class as both writer and reader, so getWriterSchema and getReaderSchema
        // return the same schema for this index.
        return register(index, recordType, recordType);
    }

    /**
     * Return Registration for (writer, reader) record types. Example usage:
     *
     * register(100, com.quabelor.messaging.schema.events.v1.EventCreatedAudit.class, com.quabelor.messaging.schema.events.v2.EventCreatedAudit.class);
     *
     * @param index The index for the schema.
     * @param writerRecordType The record type used to write messages.
     * @param readerRecordType The record type used to read messages.
     * @return Registration of the types and the corresponding schemas.
     */
    private static Registration register(int index, Class writerRecordType, Class readerRecordType) {
        // Only the writer class decides the base type. The reader class is not checked here;
        // getSchemaByClass resolves it only when getReaderSchema is called. XAvroGenericRecord is
        // tested first, so a class assignable to both types is treated as XAvroGenericRecord.
        if (XAvroGenericRecord.class.isAssignableFrom(writerRecordType)) {
            return new Registration<>(index, XAvroGenericRecord.class, writerRecordType, readerRecordType);
        } else if (SpecificRecord.class.isAssignableFrom(writerRecordType)) {
            return new Registration<>(index, SpecificRecord.class, writerRecordType, readerRecordType);
        } else {
            // This runs while an enum constant is being built, so a single invalid class stops the
            // whole enum from initializing rather than failing only for that topic.
            throw new XAvroException(
                    String.format(
                            "%s is not a valid record type; should extend one of SpecificRecord or XAvroGenericRecord",
                            writerRecordType.getCanonicalName()
                    )
            );
        }
    }

    /**
     * Lombok generates getTopicName(), which returns the name string passed to the constructor,
     * such as "audits" for AUDITS. This is not the constant name that fromTopicName matches
     * against.
     */
    @Getter
    private final String topicName;
    // schemaIndexes map: get the schemaIndex associated with a schema.
    private final Map<Schema, Integer> schemaIndexes = new HashMap<>();

    // topicRegistrations map: get a Registration (with the schema) associated with a schema index.
    private final Map<Integer, Registration> topicRegistrations = new HashMap<>();
    // baseType: the base type under which the Registrations are all registered
    //            examples are SpecificRecord or XAvroGenericRecord
    private final Class baseType;

    /**
     * Walks the registrations in declaration order. The first one fixes the topic's base type, and
     * every later one must match it.
     */
    XAvroTopicSchema(String topicName, Registration... schemas) {
        this.topicName = topicName;

        // Stays null until the first registration is read. If a constant had no registrations it
        // would stay null, and both isSpecificRecordTopic and isXAvroGenericRecordTopic would
        // return false.
        Class commonBaseType = null;
        for (Registration r : schemas) {
            // Class objects are compared by reference. register only ever sets one of the two
            // class literals as the base type. For example, a SpecificRecord registration after an
            // XAvroGenericRecord one fails here.
            if (commonBaseType != null && r.getRecordBaseType() != commonBaseType) {
                throw new IllegalArgumentException(
                        String.format(
                                "Topic %s already has an instance of %s registered, but %s is not an instance of this type",
                                topicName,
                                commonBaseType.getSimpleName(),
                                r.getWriterRecordType().getCanonicalName()
                        )
                );
            }
            if (commonBaseType == null) {
                commonBaseType = r.getRecordBaseType();
            }

            // The duplicate check must come before the put, because the put would otherwise
            // silently replace the earlier Registration under the same index.
            if (topicRegistrations.containsKey(r.getIndex())) {
                throw new XAvroSchemaException(
                    String.format(
                        "Failed to register %s: there is already a schema registered for schemaIndex=%d in topic=%s",
                        r.getWriterRecordType().getCanonicalName(),
                        r.getIndex(),
                        topicName
                    )
                );
            }

            // The Registration must be in topicRegistrations before the next line. getWriterSchema
            // looks the index up there and would otherwise return null, which would put a null key
            // into schemaIndexes.
            topicRegistrations.put(r.getIndex(), r);
            // Only writer schemas are indexed. If two indexes had equal writer schemas, the later
            // put would overwrite the earlier entry, and getSchemaIndex would return the later
            // index. getSchemaByClass can also throw here, again during enum initialization.
            schemaIndexes.put(getWriterSchema(r.getIndex()), r.getIndex());
        }
        baseType = commonBaseType;
    }

    /**
     * Returns the Avro schema for the specified index. This is the schema for the
     * class that Avro uses to write messages with the associated schemaIndex.
     *
     * @param index Index in the topic enumeration.
     * @return Schema with the associated index.
     */
    public Schema getWriterSchema(int index) {
        // An unknown or skipped index returns null instead of throwing, for example
        // AUDITS.getWriterSchema(4). Callers must handle the null.
        if (!topicRegistrations.containsKey(index)) {
            return null;
        }
        else {
            // The schema is resolved from the class on every call rather than stored in the
            // Registration.
            return getSchemaByClass(topicRegistrations.get(index).getWriterRecordType());
        }
    }

    /**
     * Returns the Avro schema for the specified index. This is the schema for the
     * class that Avro uses to read messages with the associated schemaIndex.
     *
     * @param index Index in the topic enumeration
     * @return Schema with the associated index.
     */
    public Schema getReaderSchema(int index) {
        if (!topicRegistrations.containsKey(index)) {
            return null;
        }
        else {
            // For a two-class registration this is the reader class: REVISIONS index 16 gives the
            // v5 ShiftRevision schema. For a one-class registration the result matches
            // getWriterSchema(index).
            return getSchemaByClass(topicRegistrations.get(index).getReaderRecordType());
        }
    }

    /**
     * Returns the index for the specified schema.
     * @param schema Schema in the enumeration.
     * @return Index of the specified schema.
     */
    public int getSchemaIndex(@NonNull Schema schema) {
        // The lookup uses Schema equals and hashCode, so a different Schema object equal to a
        // registered writer schema still matches. A schema used only as a reader is not a key, so
        // it throws here unless its class is also registered as a writer.
        if (!schemaIndexes.containsKey(schema)) {
            throw new XAvroSchemaException(
                    String.format(
                            "No schema %s is registered for topic=%s",
                            schema.getFullName(),
                            topicName
                    )
            );
        }

        return schemaIndexes.get(schema);
    }

    /**
     * Indicates whether this topic registration contains SpecificRecords.
     * @return true if topic contains SpecificRecords.
     */
    public boolean isSpecificRecordTopic() {
        // Returns false both for XAvroGenericRecord topics and when baseType is null.
        return SpecificRecord.class == baseType;
    }

    /**
     * Indicates whether this topic registration contains XAvroGenericRecords.
     * @return true if topic contains XAvroGenericRecords.
     */
    public boolean isXAvroGenericRecordTopic() {
        // Uses the same reference comparison, so exactly one of the two methods returns true for
        // any topic with at least one registration.
        return XAvroGenericRecord.class == baseType;
    }

    /**
     * Serves both writer and reader classes. Because register checks only the writer, this is
     * where a reader class that is neither base type gets rejected, when getReaderSchema is
     * called.
     */
    private Schema getSchemaByClass(Class recordType) {
        Schema schema;
        if (XAvroGenericRecord.class.isAssignableFrom(recordType)) {
            // Schemas for XAvroGenericRecord subclasses come from the XAvroSchemaRepository
            // singleton rather than from Avro's SpecificData.
            schema = XAvroSchemaRepository.getInstance().getSchema(recordType);
        } else if(SpecificRecord.class.isAssignableFrom(recordType)) {
            // For generated SpecificRecord classes, Avro's SpecificData derives the schema from
            // the class itself.
            schema = SpecificData.get().getSchema(recordType);
        } else {
            throw new XAvroSchemaException(String.format("Unable to obtain a schema from class %s; class must extend XAvroGenericRecord or implement SpecificRecord", recordType.getCanonicalName()));
        }

        return schema;
    }

    /**
     * Holds one index together with its base type and its writer and reader classes. T is the base
     * type, and both record classes are declared as subtypes of it.
     */
    private static class Registration<T> {
        private final int index;
        private final Class<T> recordBaseType;
        private final Class<? extends T> writerRecordType;
        private final Class<? extends T> readerRecordType;

        private Registration(int index, Class<T> recordBaseType, @NonNull Class<? extends T> writerRecordType,
                @NonNull Class<? extends T> readerRecordType) {
            // Only negative indexes are rejected; there is no upper bound, and indexes need not be
            // contiguous. Lombok's @NonNull on the two class parameters throws
            // NullPointerException for null before this check runs.
            if (index < 0) {
                throw new IllegalArgumentException("Schema index cannot be negative");
            }
            this.index = index;
            this.recordBaseType = recordBaseType;
            this.writerRecordType = writerRecordType;
            this.readerRecordType = readerRecordType;
        }

        /**
         * Returns a boxed Integer, which the enum constructor uses directly as the
         * topicRegistrations key and as the value stored in schemaIndexes.
         */
        Integer getIndex() {
            return index;
        }

        /**
         * The enum constructor compares this by reference to keep a single base type per topic.
         */
        Class<T> getRecordBaseType() {
            return recordBaseType;
        }

        /**
         * getSchemaIndex is keyed by the schema of this class, and the constructor's error
         * messages name it.
         */
        Class<? extends T> getWriterRecordType() {
            return writerRecordType;
        }

        /**
         * Equals the writer class unless register was given two different classes.
         */
        Class<? extends T> getReaderRecordType() {
            return readerRecordType;
        }
    }

}
