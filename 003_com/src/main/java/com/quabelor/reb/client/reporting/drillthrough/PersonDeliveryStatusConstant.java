/*
 * Sorts audit event types into the four delivery statuses. It uses four unmodifiable lists, one
 * per status, and a lookup map built from them once in the static initializer. Callers read a
 * type's status straight from PERSON_DELIVERY_STATUS_MAP; a type in none of the lists gets null
 * there. The class holds only constants and cannot be instantiated.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.mitebex.apex.audit.TelviRoAuditEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which audit event types put a person's delivery into which status.
 */
public final class PersonDeliveryStatusConstant {

    /**
     * The list is wrapped as unmodifiable, so adding, removing or setting elements at run time
     * throws UnsupportedOperationException; the set of types can change only in this source.
     */
    public static final List<TelviRoAuditEventType> PENDING_AUDIT_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY));

    public static final List<TelviRoAuditEventType> DELIVERED_AUDIT_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelviRoAuditEventType.DEVICE_NOTIFICATION_DEVICE_DELIVERED,
            TelviRoAuditEventType.DEVICE_NOTIFICATION_DEVICE_READ,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_DELIVERED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_READ,
            TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_DELIVERED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_REACHED_PERSON,
            TelviRoAuditEventType.PHONE_NOTIFICATION_PROVIDER_DELIVERED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT_AND_CALLBACK,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CALLBACK,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_HANG_UP));

    public static final List<TelviRoAuditEventType> FAILED_AUDIT_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelviRoAuditEventType.DEVICE_NOTIFICATION_PROVIDER_EXHAUSTED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_ERROR,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE,
            TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_CONNECTION_FAILED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_CONNECTION_ERROR,
            TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES,
            TelviRoAuditEventType.LIVE_NOTIFICATION_FAILURE,
            TelviRoAuditEventType.LIVE_NOTIFICATION_FAILURE_WITH_ERROR_CODE,
            TelviRoAuditEventType.LIVE_NOTIFICATION_TIMED_OUT,
            TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT,
            TelviRoAuditEventType.LIVE_NOTIFICATION_VALIDATION_REJECT,
            TelviRoAuditEventType.PROTOCOL_PROVIDER_DELIVERY_FAILURE,
            TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED));

    public static final List<TelviRoAuditEventType> RESPONDED_AUDIT_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelviRoAuditEventType.LIVE_NOTIFICATION_REPLY_RECEIVED,
            TelviRoAuditEventType.LIVE_NOTIFICATION_PHONE_RESPONDED,
            TelviRoAuditEventType.NOTIFICATION_RESPONSE_INJECTED,
            TelviRoAuditEventType.PERSON_NOTIFICATION_BROWSER_RESPONDED,
            TelviRoAuditEventType.PERSON_NOTIFICATION_PHONE_RESPONDED,
            TelviRoAuditEventType.PERSON_NOTIFICATION_APPLEPUSH_RESPONDED));

    /**
     * The status each of the types above stands for.
     */
    public static final Map<TelviRoAuditEventType, PersonDeliveryStatus> PERSON_DELIVERY_STATUS_MAP;

    static {
        // A plain HashMap is filled one status at a time, and each put replaces an earlier
        // mapping. If one type were placed in two lists, the status put last would win: RESPONDED
        // over FAILED, FAILED over DELIVERED, and DELIVERED over PENDING.
        Map<TelviRoAuditEventType, PersonDeliveryStatus> statusMap = new HashMap<TelviRoAuditEventType, PersonDeliveryStatus>();
        // The order of these four calls matters only for overlapping types, and the lists as
        // written share none.
        put(statusMap, PENDING_AUDIT_EVENT_TYPES, PersonDeliveryStatus.PENDING);
        put(statusMap, DELIVERED_AUDIT_EVENT_TYPES, PersonDeliveryStatus.DELIVERED);
        put(statusMap, FAILED_AUDIT_EVENT_TYPES, PersonDeliveryStatus.FAILED);
        put(statusMap, RESPONDED_AUDIT_EVENT_TYPES, PersonDeliveryStatus.RESPONDED);
        // The map is wrapped as unmodifiable before the final field is assigned, so no caller can
        // alter the lookup.
        PERSON_DELIVERY_STATUS_MAP = Collections.unmodifiableMap(statusMap);
    }

    /**
     * The constructor is private and empty, so the class is used only through its static members.
     */
    private PersonDeliveryStatusConstant() {
    }

    /**
     * Maps every type in the list to the one given status; an empty list leaves the map unchanged.
     */
    private static void put(Map<TelviRoAuditEventType, PersonDeliveryStatus> map, List<TelviRoAuditEventType> types,
                            PersonDeliveryStatus status) {
        for (TelviRoAuditEventType type : types) {
            map.put(type, status);
        }
    }
}
