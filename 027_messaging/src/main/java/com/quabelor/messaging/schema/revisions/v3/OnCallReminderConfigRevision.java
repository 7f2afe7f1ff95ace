/*
 * Adds one required on-call reminder configuration to the common revision fields kept by
 * RevisionBase. It converts the whole revision to and from an Avro GenericRecord, nesting the
 * configuration as its own record.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.OnCallReminderConfig;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
public class OnCallReminderConfigRevision extends RevisionBase {
    private static final String ON_CALL_REMINDER_CONFIG_FIELD = "onCallReminderConfig";

    @NonNull
    private OnCallReminderConfig onCallReminderConfig;

    /**
     * Builder entry point: the five common values go to RevisionBase, and Lombok rejects a null
     * configuration with NullPointerException.
     */
    @Builder
    public OnCallReminderConfigRevision(final UUID id, final Date at, final Long sequence, final Operation operation, final PersonReference by, @NonNull final OnCallReminderConfig onCallReminderConfig) {
        super(id, at, sequence, operation, by);
        this.onCallReminderConfig = onCallReminderConfig;
    }

    /**
     * The copy shares the other's configuration object instead of cloning it.
     */
    public OnCallReminderConfigRevision(@NonNull final OnCallReminderConfigRevision other) {
        super(other);
        this.onCallReminderConfig = other.getOnCallReminderConfig();
    }

    public OnCallReminderConfigRevision(@NonNull final GenericRecord record) {
        super(record);
        this.onCallReminderConfig = new OnCallReminderConfig((GenericRecord) record.get(ON_CALL_REMINDER_CONFIG_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // getGenericRecordBuilder fills the common fields first and this adds the nested record,
        // so a null configuration, possible after the no-args constructor, throws
        // NullPointerException here.
        return getGenericRecordBuilder()
                .set(ON_CALL_REMINDER_CONFIG_FIELD, getOnCallReminderConfig().getGenericRecord())
                .build();
    }
}
