/*
 * Holds one notification (identity, category and type, recipient, event and parent references,
 * delivery state and a set of timestamps) and converts it to and from an Avro GenericRecord. The
 * GenericRecord constructor reads each field by name through the getSafe helpers of
 * XAvroGenericRecord, and getGenericRecord writes the same names back against the schema from
 * getSchema. Dates travel as epoch milliseconds and nested references as their own generic
 * records. The copy constructor duplicates a notification field by field.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.NotificationReference;
import com.quabelor.messaging.schema.revisions.v2.RecipientReference;
import com.quabelor.messaging.schema.revisions.v3.EventReference;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Notification implements XAvroGenericRecord
{
    /**
     * These names must match the field names in the schema returned by getSchema; both the reading
     * constructor and getGenericRecord look fields up through them, so renaming one here changes
     * both directions at once.
     */
    private static final String ID_FIELD = "id";
    private static final String NOTIFICATION_ID_FIELD = "notificationId";
    private static final String CATEGORY = "category";
    private static final String TYPE = "type";
    private static final String EVENT_FIELD = "event";
    private static final String STATE = "state";
    private static final String DELIVERY_ATTEMPTED = "deliveryAttempted";
    private static final String RECIPIENT = "recipient";
    private static final String PARENT_NOTIFICATION = "parentNotification";
    private static final String DELIVERY_STATUS = "deliveryStatus";
    private static final String DELIVERY_STATUS_CHANGED_DATE = "deliveryStatusChangedDate";
    private static final String DELIVERED_DATE = "deliveredDate";
    private static final String RESPONDED_DATE = "respondedDate";
    private static final String CREATED_DATE = "createdDate";
    private static final String PENDING_DATE = "pendingDate";
    private static final String DELINKED_DATE = "delinkedDate";
    private static final String FAILED_DATE = "failedDate";

    /**
     * Lombok adds a null check for id to the generated all-args constructor (which the builder
     * uses) and to the setter, but not to the no-arg constructor or to the two hand-written
     * constructors below.
     */
    @NonNull
    private UUID id;
    private String notificationId;
    /**
     * Category and type are held as Java enums and become Avro enum values only on write, through
     * getGenericEnum.
     */
    private NotificationCategory category;
    private NotificationType type;
    private String state;
    /**
     * Unlike the other dates, a missing deliveryAttempted is written as 0L rather than null in
     * getGenericRecord.
     */
    private Date deliveryAttempted;
    private RecipientReference recipient;
    private EventReference event;
    private NotificationReference parentNotification;
    private String deliveryStatus;
    private Date deliveryStatusChangedDate;
    private Date deliveredDate;
    private Date respondedDate;
    private Date createdDate;
    private Date pendingDate;
    private Date delinkedDate;
    private Date failedDate;

    /**
     * Each value is assigned as the other's getter returns it, with no cloning, so the Date
     * objects and the three references end up shared between the two notifications.
     */
    public Notification(@NonNull final Notification other) {
        this.id = other.getId();
        this.notificationId = other.getNotificationId();
        this.category = other.getCategory();
        this.type = other.getType();
        this.state = other.getState();
        this.deliveryAttempted = other.getDeliveryAttempted();
        this.recipient = other.getRecipient();
        this.event = other.getEvent();
        this.parentNotification = other.getParentNotification();
        this.deliveryStatus = other.getDeliveryStatus();
        this.deliveryStatusChangedDate = other.getDeliveryStatusChangedDate();
        this.deliveredDate = other.getDeliveredDate();
        this.respondedDate = other.getRespondedDate();
        this.createdDate = other.getCreatedDate();
        this.pendingDate = other.getPendingDate();
        this.delinkedDate = other.getDelinkedDate();
        this.failedDate = other.getFailedDate();
    }

    /**
     * Fields are read by the constant names above, and each raw value goes through a getSafe
     * helper. Because this constructor is written by hand, Lombok's check on id does not run, and
     * id holds whatever getSafeUUIDValue returns.
     */
    public Notification(@NonNull final GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.notificationId = getSafeStringValue(record.get(NOTIFICATION_ID_FIELD));
        // Enum and reference reads pass the target class, because the raw record value does not
        // say which Java type to build.
        this.category = this.getSafeEnumValue(NotificationCategory.class, record.get(CATEGORY));
        this.type = this.getSafeEnumValue(NotificationType.class, record.get(TYPE));
        this.state = getSafeStringValue(record.get(STATE));
        this.deliveryAttempted = getSafeDateValue(record.get(DELIVERY_ATTEMPTED));
        this.recipient = this.getSafeReferenceValue(record.get(RECIPIENT), RecipientReference.class);
        this.event = this.getSafeReferenceValue(record.get(EVENT_FIELD), EventReference.class);
        this.parentNotification = this.getSafeReferenceValue(record.get(PARENT_NOTIFICATION), NotificationReference.class);
        this.deliveryStatus = getSafeStringValue(record.get(DELIVERY_STATUS));
        this.deliveryStatusChangedDate = getSafeDateValue(record.get(DELIVERY_STATUS_CHANGED_DATE));
        this.deliveredDate = getSafeDateValue(record.get(DELIVERED_DATE));
        this.respondedDate = getSafeDateValue(record.get(RESPONDED_DATE));
        this.createdDate = getSafeDateValue(record.get(CREATED_DATE));
        this.pendingDate = getSafeDateValue(record.get(PENDING_DATE));
        this.delinkedDate = getSafeDateValue(record.get(DELINKED_DATE));
        this.failedDate = getSafeDateValue(record.get(FAILED_DATE));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Every schema field is set explicitly, and GenericRecordBuilder rejects a name that the
        // schema lacks. A Date is written as its getTime value: a createdDate 1500 ms after the
        // epoch is stored as 1500L, and a null createdDate is stored as null. A null
        // deliveryAttempted is the exception and becomes 0L. A null reference is written as null;
        // otherwise the reference's own getGenericRecord supplies the nested record.
        return new GenericRecordBuilder(this.getSchema())
                .set(ID_FIELD,getId())
                .set(NOTIFICATION_ID_FIELD,getNotificationId())
                .set(CATEGORY,getGenericEnum(getCategory()))
                .set(TYPE,getGenericEnum(getType()))
                .set(STATE,getState())
                .set(DELIVERY_ATTEMPTED, ((getDeliveryAttempted()==null) ? 0L: getDeliveryAttempted().getTime()))
                .set(RECIPIENT,(getRecipient()==null) ? null : getRecipient().getGenericRecord())
                .set(EVENT_FIELD,(getEvent()==null) ? null : getEvent().getGenericRecord())
                .set(PARENT_NOTIFICATION,(getParentNotification()==null) ? null : getParentNotification().getGenericRecord())
                .set(DELIVERY_STATUS, getDeliveryStatus())
                .set(DELIVERY_STATUS_CHANGED_DATE,(getDeliveryStatusChangedDate()==null? null : getDeliveryStatusChangedDate().getTime()))
                .set(DELIVERED_DATE,(getDeliveredDate()==null? null : getDeliveredDate().getTime()))
                .set(RESPONDED_DATE,(getRespondedDate()==null? null : getRespondedDate().getTime()))
                .set(CREATED_DATE,(getCreatedDate()==null? null : getCreatedDate().getTime()))
                .set(PENDING_DATE,(getPendingDate()==null? null : getPendingDate().getTime()))
                .set(DELINKED_DATE,(getDelinkedDate()==null? null : getDelinkedDate().getTime()))
                .set(FAILED_DATE,(getFailedDate()==null? null : getFailedDate().getTime()))
                .build();
    }
}
