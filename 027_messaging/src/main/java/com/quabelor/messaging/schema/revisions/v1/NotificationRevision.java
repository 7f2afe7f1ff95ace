/*
 * Holds one Notification inside a revision whose id, time, sequence, operation and author go
 * through RevisionBase, and converts it to and from an Avro GenericRecord. The record constructor
 * and getGenericRecord both let the base handle its own fields first, then read or add the nested
 * "notification" record.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class NotificationRevision extends RevisionBase {
    private static final String NOTIFICATION_FIELD = "notification";

    @NonNull
    private Notification notification;

    @Builder
    public NotificationRevision(
            UUID id,
            Date at,
            Long sequence,
            Operation operation,
            PersonReference by,
            @NonNull Notification notification) {

        super(id, at, sequence, operation, by);
        this.notification = notification;
    }

    /**
     * Copies the base fields through the superclass and shares the same Notification object rather
     * than copying it.
     */
    public NotificationRevision(@NonNull NotificationRevision other) {
        super(other);
        notification = other.notification;
    }

    public NotificationRevision(@NonNull GenericRecord record) {
        super(record);
        // The nested value is cast to GenericRecord before it is passed to the Notification
        // constructor.
        notification = new Notification((GenericRecord)record.get(NOTIFICATION_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(NOTIFICATION_FIELD, getNotification().getGenericRecord())
                .build();
    }
}
