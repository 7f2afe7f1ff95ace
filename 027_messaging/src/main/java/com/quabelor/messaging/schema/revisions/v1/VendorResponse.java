/*
 * Converts a vendor response between this Lombok data object and an Avro GenericRecord: the
 * GenericRecord constructor reads each field through a typed helper, and getGenericRecord writes
 * them back under the same name constants. On the way out, the received date and the notification
 * reference change form, while the status stays a plain string.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * State of a vendor's report on a notification, as the v1 vendorresponses VendorResponse carries
 * it; the status is kept as the status name, like the other statuses of the v1 revisions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VendorResponse implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String RECEIVED_FIELD = "received";
    private static final String STATUS_FIELD = "status";
    private static final String NOTIFICATION_FIELD = "notification";
    private static final String DETAIL_FIELD = "detail";
    private static final String ERROR_CODE_FIELD = "errorCode";
    private static final String ERROR_MESSAGE_FIELD = "errorMessage";

    /**
     * Lombok null-checks id in the builder, setter and all-args constructor; the no-args
     * constructor leaves it null.
     */
    @NonNull
    private UUID id;
    private Date received;
    private String status;
    private NotificationReference notification;
    private String detail;
    private String errorCode;
    private String errorMessage;

    public VendorResponse(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.received = getSafeDateValue(record.get(RECEIVED_FIELD));
        this.status = getSafeStringValue(record.get(STATUS_FIELD));
        this.notification = getSafeReferenceValue(record.get(NOTIFICATION_FIELD), NotificationReference.class);
        this.detail = getSafeStringValue(record.get(DETAIL_FIELD));
        this.errorCode = getSafeStringValue(record.get(ERROR_CODE_FIELD));
        this.errorMessage = getSafeStringValue(record.get(ERROR_MESSAGE_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // received is written as epoch milliseconds through Date.getTime(), e.g. a Date one second
        // after the epoch gives 1000; a null date or notification is written as null rather than
        // dereferenced.
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(RECEIVED_FIELD, getReceived() == null ? null : getReceived().getTime())
                .set(STATUS_FIELD, getStatus())
                .set(NOTIFICATION_FIELD, getNotification() == null ? null : getNotification().getGenericRecord())
                .set(DETAIL_FIELD, getDetail())
                .set(ERROR_CODE_FIELD, getErrorCode())
                .set(ERROR_MESSAGE_FIELD, getErrorMessage())
                .build();
    }
}
