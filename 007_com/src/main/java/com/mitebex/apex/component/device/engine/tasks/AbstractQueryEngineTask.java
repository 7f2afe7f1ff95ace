/*
 * Queries a provider about the status of previously sent notifications and reports each result to
 * the device engine. processMessages takes a list of live notifications from the task environment.
 * For each one it records the notification as the current query work, prepares and connects the
 * engine transport, and calls the subclass's doQuery, which reads that notification through
 * getQueryWork. Any exception becomes a QUERY_FAILURE event, and the transport is disconnected
 * after every attempt. A non-null result is given the notification's company name and passed to
 * the device engine, while convertStatus lets subclasses map a provider's QueryResult to a
 * NotificationEventStatus.
 */
package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.List;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public abstract class AbstractQueryEngineTask extends AbstractEngineTask {
    /**
     * Outcome of querying a provider about a sent message; {@link #convertStatus(QueryResult)}
     * maps it to a notification event status.
     */
    public enum QueryResult {
        SUCCESS, FAILED, MSG_QUEUED, MSG_DELIVERED, MSG_READ, MSG_REPLIED, MSG_EXPIRED, UKNOWN
    }

    /**
     * Notification currently being queried; set just before doQuery runs and left holding the last
     * notification after the loop ends.
     */
    private LiveNotification queryWork;
    /**
     * Filled once by the static block: entry 0 is the environment key for the query list, entry 1
     * a class name loaded with Class.forName, entry 2 the first Factory argument.
     */
    private static final String[] strings;
    /**
     * Join point passed to the ExceptionLogging advice for both exception paths in
     * processMessages.
     */
    private static final EnclosingStaticPart processJoinPoint;
    private static final EnclosingStaticPart switchJoinPoint;

    static {
        try {
            String[] decoded = new String[3];
            decoded[0] = decodeString(decodeChars(""));
            decoded[1] = decodeString(decodeChars(""));
            decoded[2] = decodeString(decodeChars(""));
            strings = decoded;
            Factory factory = new Factory(strings[2], Class.forName(strings[1]));
            processJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")), strings[1], "", "", "",
                            decodeString(decodeChars(""))), 67);
            switchJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig(decodeString(decodeChars("")), decodeString(decodeChars("")), strings[1], "",
                            "", "", decodeString(decodeChars(""))), 36);
        } catch (Throwable t) {
            // Any failure is rethrown as the original Throwable, unwrapped, so class
            // initialisation fails with it.
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Second decoding step: XORs every character with a repeating five-value key.
    private static String decodeString(char[] chars) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    // First decoding step: a single-character string gets its character XORed with 0x27.
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        do {
            if (chars.length >= 2) return chars;
        } while (chars.length == 0);
        chars[0] = (char) (chars[0] ^ 0x27);
        return chars;
    }

    @Override
    public void processMessages() {
        for (LiveNotification notification : this.extractQueryJob()) {
            ProcessNotificationResponseMessage message;
            try {
                // Must come before doQuery, since the subclass reads the notification through
                // getQueryWork.
                this.setQueryWork(notification);
                this.setEngineTransportEnvironment();
                this.getEngineTransport().connect();
                message = this.doQuery();
            } catch (Exception e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, processJoinPoint);
                this.logError(LogMessages.UNHANDLED_EXCEPTION, new Object[]{this.getDeviceEngine().getProtocol().toString(), e.getMessage()});
                message = NotificationStatusEventFactory.getInstance().createNotificationEvent(notification.getId(), NotificationEventStatus.QUERY_FAILURE, this.getDeviceEngine().getNode());
            } finally {
                try {
                    // Runs after success or failure, including when connect itself threw; only
                    // TransportUnrecoverableException is absorbed here, and any other exception
                    // from disconnect leaves processMessages.
                    this.getEngineTransport().disconnect();
                } catch (TransportUnrecoverableException e) {
                    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, processJoinPoint);
                    this.logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, new Object[]{e});
                }
            }
            // A null from doQuery means nothing is reported for this notification.
            if (message == null) continue;
            message.setCompanyName(notification.getCompanyName());
            this.getDeviceEngine().updateEvent(message);
        }
    }

    @SuppressWarnings("unchecked")
    private List<LiveNotification> extractQueryJob() {
        return (List) this.getEnvironment().get(strings[0]);
    }

    /**
     * Called with the transport connected and getQueryWork set; return null to report nothing, or
     * throw to have a QUERY_FAILURE event sent instead.
     */
    public abstract ProcessNotificationResponseMessage doQuery();

    protected NotificationEventStatus convertStatus(QueryResult queryResult) {
        // This starting value is also the result for UKNOWN, which reaches the default branch; for
        // example, UKNOWN and SUCCESS both give PROVIDER_DELIVERED, while MSG_EXPIRED gives
        // PROVIDER_TIMEOUT.
        NotificationEventStatus notificationEventStatus = NotificationEventStatus.PROVIDER_DELIVERED;
        // A null queryResult throws NullPointerException here, because it is a switch on an enum.
        switch (queryResult) {
            case FAILED: {
                notificationEventStatus = NotificationEventStatus.QUERY_FAILURE;
                break;
            }
            case SUCCESS: {
                notificationEventStatus = NotificationEventStatus.PROVIDER_DELIVERED;
                break;
            }
            case MSG_DELIVERED: {
                notificationEventStatus = NotificationEventStatus.DEVICE_DELIVERED;
                break;
            }
            case MSG_QUEUED: {
                notificationEventStatus = NotificationEventStatus.PROVIDER_QUEUED;
                break;
            }
            case MSG_READ: {
                notificationEventStatus = NotificationEventStatus.DEVICE_READ;
                break;
            }
            case MSG_REPLIED: {
                notificationEventStatus = NotificationEventStatus.RECEIVED_RESPONSE;
                break;
            }
            case MSG_EXPIRED: {
                notificationEventStatus = NotificationEventStatus.PROVIDER_TIMEOUT;
                break;
            }
            default:
                break;
        }
        return notificationEventStatus;
    }

    /**
     * Returns null until processMessages first runs.
     */
    public LiveNotification getQueryWork() {
        return this.queryWork;
    }

    private void setQueryWork(LiveNotification notification) {
        this.queryWork = notification;
    }
}
