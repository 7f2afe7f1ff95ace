/*
 * Runs a long-lived polling loop that keeps an SMPP inbound connection open, has a subclass fill
 * lists of DeliverSM and DataSM PDUs through pollMessage, and turns each received text into a
 * notification status or reply event. processMessages configures the transport from the resource's
 * SMPP server setting, then repeats connect, poll, process and clear until shutdown, reconnecting
 * when the session times out and pausing one second after any failure. Each message text is first
 * tried as a delivery receipt, which is matched to a notification through the engine's local
 * storage. Otherwise it is parsed as a reply that carries a notification key. A failure counter
 * kept across iterations decides when the resource manager withdraws the resource and when it adds
 * it back.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Subclasses supply only pollMessage; connection handling, decoding and event creation are done
 * here.
 */
public abstract class SmppInboundTask extends AbstractEngineTask {

    /**
     * Value the failure counter restarts from after a valid connection or a poll. The count must
     * fall below zero, which takes eleven failures in a row with no success, before resources are
     * withdrawn.
     */
    private static final int DEFAULT_MAX_ERRORS = 10;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is passed through mask and then unmask, and later code reads the table
            // only by index.
            STRINGS[i] = unmask(mask(encoded[i]));
        }
    }

    private final SessionUtility sessionUtility = new SessionUtility();
    private final InboundMessageProcessor processor = new InboundMessageProcessor();

    /**
     * Fills the two lists with received PDUs. The caller processes what was added and then clears
     * both lists, so entries never carry over into the next iteration.
     */
    protected abstract void pollMessage(List<DeliverSM> sms, List<DataSM> dms);

    @Override
    @SuppressExceptionLogging
    public void processMessages() {
        boolean failed = false;
        boolean resourcePostponed = false;
        int failureCount = DEFAULT_MAX_ERRORS;

        List<DeliverSM> deliverSms = new ArrayList<DeliverSM>();
        List<DataSM> dataSms = new ArrayList<DataSM>();
        final Properties environment = getEnvironment();
        // A missing server setting aborts the task before any connection is attempted.
        SmppServerSetting smppServer = (SmppServerSetting)getResource().getSetting(STRINGS[0]);
        if (smppServer == null) {
           throw new TransportRecoverableException(logString(LogMessages.SMPP_MISSING_SETTINGS));
        }

        final AbstractSmppInboundTransport transport = (AbstractSmppInboundTransport) getEngineTransport();
        transport.setEngineSettings(getDeviceEngine().getEngineSettings());
        transport.setEnvironment(environment);
        transport.setResource(getResource());
        transport.setServer(smppServer);

        // The normal way out of this loop is the shutdown check at its top.
        do {
            if (isShutdown()) {
                transport.disconnect();
                getSessionUtility().resetSession(getResource());
                // A shutdown that follows a failed iteration also withdraws resources until the
                // next add.
                if (failed) {
                    getResourceManager().removeAllResourceTillNextAdd();
                }
                setResource(null);
                return;
            }

            // Trace: each failure lowers the count 10, 9, …, 0, with an error logged at 0, then
            // -1. Every iteration that starts with a negative count withdraws all resources. Once
            // a valid connection resets the count to 10, the next iteration adds the resource back
            // and clears resourcePostponed.
            if (failureCount < 0) {
                getResourceManager().removeAllResourceTillNextAdd();
                resourcePostponed = true;
            }
            else if (resourcePostponed) {
                getResourceManager().addResource(getResource());
                resourcePostponed = false;
            }

            try {
                // A reconnect happens when the link is down or the session has timed out. Starting
                // a new session clears failed so that polling can resume.
                if (!transport.isConnected() || getSessionUtility().isSessionTimeout(getResource())) {
                    transport.connect();
                    getSessionUtility().startSession(getResource());
                    failed = false;
                }

                // A connection that fails the validity check marks the iteration failed, so the
                // finally block disconnects and waits, but failureCount is left unchanged.
                if (transport.isConnectionValid()) {
                    failureCount = DEFAULT_MAX_ERRORS;
                }
                else {
                    failed = true;
                }

                if (!failed) {
                    pollMessage(deliverSms, dataSms);
                    failureCount = DEFAULT_MAX_ERRORS;
                }
            }
            catch (TransportRecoverableException ex) {
                failed = true;
                failureCount--;
                // The nonrecoverable error is logged only when the count lands exactly on zero;
                // every other recoverable failure is logged at info level.
                if (failureCount == 0) {
                    logError(LogMessages.NONRECOVERABLE_FAILURE_ERROR, getDeviceEngine().getProtocol().toString(), ex);
                } else {
                    logInfo(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), ex);
                }
            }
            catch (Exception ex) {
                failed = true;
                logError(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol().toString(), ex);
                failureCount--;
            }
            finally {
                // The transport is also closed after a successful poll once the session has timed
                // out, so the next iteration reconnects. Errors while closing are logged and
                // swallowed so they cannot escape the finally block.
                if (failed || getSessionUtility().isSessionTimeout(getResource())) {
                    try {
                        transport.disconnect();
                        getSessionUtility().resetSession(getResource());
                    } catch (Exception ex) {
                        logError(LogMessages.CONNECTION_CLOSE_FAILED, STRINGS[1], ex);
                    }
                }

                if (failed) {
                    try {
                        // The one-second pause after a failure keeps the loop from reconnecting in
                        // a tight cycle.
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                        logError(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
                    }
                }
            }

            // This block is skipped after a failure, and any PDUs gathered before it are dropped
            // by the clear below.
            if (!failed) {
                for (DeliverSM sms : deliverSms) {
                    if (sms != null && !StringUtility.isEmptyString(sms.getShortMessage())) {
                        processReceivedMessage(smppServer, sms.getShortMessage());
                    }
                }

                for (DataSM dms : dataSms) {
                    try {
                        if (dms != null && dms.getData() != null && dms.getData().length() > 0) {
                            // The data coding byte selects the charset. An unsupported coding
                            // throws, is logged for this PDU only, and the remaining PDUs are
                            // still processed.
                            byte dcs = dms.getDataCoding();
                            String message = new String(dms.getData().getBuffer(), getCharsetString(dcs));
                            processReceivedMessage(smppServer, message);
                        }
                    }
                    catch (Exception ex) {
                        logError(LogMessages.SMPP_CODEC_PROBLEM, ex.getMessage());
                    }
                }
            }
            deliverSms.clear();
            dataSms.clear();
        } while (true);
    }

    /**
     * Routes one text either to status-report handling or to reply handling. Any exception is
     * logged here, so one bad message does not stop the polling loop.
     */
    private void processReceivedMessage(SmppServerSetting smppServer, String message){
        if (StringUtility.isEmptyString(message)) {
            logWarn(LogMessages.SMPP_EMPTY_INBOUND);
            return;
        }

        try {
            boolean processed = false;
            // When delivery receipts are supported, the status report is tried first, and the text
            // is checked as a reply only if that returns false.
            if (smppServer.isSupportDeliverReceipt()) {
                processed = processStatusReport(smppServer, message);
            }

            if (!processed) {
                // Both reply detection and id extraction look for the notification key followed by
                // a space delimiter.
                if (getProcessor().isAPEReplyMessag(message, smppServer.getNotificationKey(), '\u0020')) {
                    long messageId = getProcessor().extractNotifiationId(message, smppServer.getNotificationKey(), '\u0020');
                    String response = getProcessor().extractResponse(message, smppServer.getResponseKey(), smppServer.getResponseMessage());
                    // An empty reply text is replaced by an entry from the engine's user strings.
                    if (StringUtility.isEmptyString(response)) {
                        response = getDeviceEngine().getUserStrings().getString(STRINGS[2]);
                    }

                    ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance().createResponseEvent(messageId, getDeviceEngine().getNode(), "", response);
                    getDeviceEngine().updateEvent(responseMsg);
                }
            }
        }
        catch (Exception ex) {
            logError(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol().toString(), ex);
        }
    }

    /**
     * Extracts the message id, status and error code from a receipt, looks up the notification the
     * id belongs to, and raises a delivered, read or failure event. It returns true whenever that
     * notification is found.
     */
    private boolean processStatusReport(SmppServerSetting smppServer, String message) {
        if (!smppServer.isSupportDeliverReceipt()) {
            return false;
        }

        String extractedId = getStringPortion(smppServer.getStatusReportMsgId(), message);
        String status = getStringPortion(smppServer.getStatusReportStatus(), message);
        String errorCode = getStringPortion(smppServer.getStatusReportErrorCode(), message);
        // All three fields must be present; returning false lets the caller treat the text as a
        // reply.
        if (StringUtility.isEmptyString(extractedId) || StringUtility.isEmptyString(status) || StringUtility.isEmptyString(errorCode)) {
            return false;
        }

        SmppDeviceEngine smppDeviceEngine = (SmppDeviceEngine)getDeviceEngine();

        try {
            Long notificationId = smppDeviceEngine.getLocalStorage().get(extractedId);
            // Some receipts carry the id in decimal. For example, "255" not found as is becomes
            // Long.toHexString(255) = "ff" and is looked up again. A number too large for a long
            // throws, which is logged, and notificationId stays null.
            if (notificationId == null && StringUtility.isDigits(extractedId)) {
                try {
                    String converted = Long.toHexString(Long.parseLong(extractedId));
                    notificationId = smppDeviceEngine.getLocalStorage().get(converted);
                }
                catch (Exception ex) {
                    logError(LogMessages.SMPP_SEARCH_DATABASE_FAILED, ex.getMessage());
                }
            }

            // The checks run in order: delivered, then read, then error, and the first match
            // returns. A found notification whose status matches none of them still returns true,
            // so the receipt is consumed without an event.
            if (notificationId != null) {
                String readStatus = smppServer.getStatusReportRead();
                String deliverStatus = smppServer.getStatusReportDeliver();

                logWarn(LogMessages.SMPP_DELIVER_REPORT, extractedId, notificationId, status, errorCode);
                if (!StringUtility.isEmptyString(deliverStatus) && status.equalsIgnoreCase(deliverStatus)) {
                    ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance().createDeviceDeliveredEvent(notificationId, getDeviceEngine().getNode());
                    getDeviceEngine().updateEvent(responseMsg);

                    return true;
                }

                if (!StringUtility.isEmptyString(readStatus) && status.equalsIgnoreCase(readStatus)) {
                    ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance().createNotificationEvent(notificationId, NotificationEventStatus.DEVICE_READ, getDeviceEngine().getNode());
                    getDeviceEngine().updateEvent(responseMsg);

                    return true;
                }

                if (isErrorStatus(smppServer, status)) {
                    ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notificationId, status, getDeviceEngine().getNode(), true);
                    getDeviceEngine().updateEvent(responseMsg);
                }
                return true;
            }
        }
        catch (Exception ex) {
            logError(LogMessages.LOCAL_CANNOT_GET_DATA, smppDeviceEngine.getProtocol().toString(), extractedId, ex.getMessage());
        }
        return false;
    }

    // Extracts a field either by fixed start/length or by the text following a search key
    private String getStringPortion(final String[] searchKey, final String line) {
        // Fixed-position form: key {"", "5", "3"} on a 10-character line returns characters 5 to
        // 7. The line must be strictly longer than start plus length. A parse error logs the
        // problem and returns null.
        try {
            if (searchKey[0].equals("") && searchKey.length == 3) {
                int start = Integer.parseInt(searchKey[1]);
                int length = Integer.parseInt(searchKey[2]);
                if (line.length() > start + length) {
                    return line.substring(start, start + length);
                }
            }
        }
        catch (Exception ex) {
            logError(LogMessages.SMPP_DELIVER_REPORT_PARES_ERROR, ex.getMessage());
            return null;
        }

        try {
            if (!searchKey[0].equals("") || searchKey.length < 2) {
                return null;
            }
            // Search form: the key text is matched case-insensitively. For key {"", "stat:"} and
            // line "id:7 stat:DELIVRD err:000", the rest after the key is "DELIVRD err:000", which
            // is cut at the first space to give "DELIVRD".
            int start = line.toLowerCase().indexOf(searchKey[1].toLowerCase());
            if (start < 0) {
                return null;
            }
            String sub = line.substring(start + searchKey[1].length());
            // A third element gives a fixed number of characters to take after the key, trimmed.
            // Too few characters throws, which is logged, and null is returned.
            if (searchKey.length == 3) {
                return sub.substring(0, Integer.parseInt(searchKey[2])).trim();
            }

            int space = sub.indexOf(' ');
            // A space at index 0 does not count as a cut, so " X y" after the key yields "X y".
            if (space > 0) {
                return sub.substring(0, space).trim();
            }
            return sub.trim();
        }
        catch (Exception ex) {
            logError(LogMessages.SMPP_DELIVER_REPORT_PARES_ERROR, ex.getMessage());
        }

        return null;
    }

    private boolean isErrorStatus(final SmppServerSetting smppServer, final String status) {
        for (String error : smppServer.getStatusReportFailed().split("")) {
            if (StringUtility.isEmptyString(error)) {
                continue;
            }

            // Matching ignores case and surrounding spaces on both sides.
            if (error.trim().equalsIgnoreCase(status.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the SMPP data coding byte to a charset name taken from the string table; codes 0, 1, 3,
     * 5, 6, 7, 10 and 13 each select an entry.
     */
    private String getCharsetString(byte dcs) throws UnsupportedEncodingException {
        boolean valid = true;
        String charsetString = STRINGS[9];
        switch (dcs) {
            case 0: {
                charsetString = STRINGS[9];
            } break;
            case 1: {
                charsetString = STRINGS[8];
            } break;
            case 3: {
                charsetString = STRINGS[5];
            } break;
            case 5: {
                charsetString = STRINGS[6];
            } break;
            case 6: {
                charsetString = STRINGS[3];
            } break;
            case 7: {
                charsetString = STRINGS[10];
            } break;
            case 10: {
                charsetString = STRINGS[7];
            } break;
            case 13: {
                charsetString = STRINGS[4];
            } break;
            default: {
                valid = false;
            }
        }

        // Unknown codes with a zero high nibble fall back to the default entry, for example 0x02 &
        // 0xF0 = 0. Codes like 0x18 throw. Negative bytes such as (byte)0xF5 also throw, because
        // their high bits are set.
        if (!valid && ((dcs & 0xF0) != 0)) {
            throw new UnsupportedEncodingException(logString(LogMessages.SMPP_UNKNOWN_CHARSET, dcs));
        }
        return charsetString;
    }

    private SessionUtility getSessionUtility() {
        return sessionUtility;
    }

    private InboundMessageProcessor getProcessor() {
        return processor;
    }

    /**
     * XORs the character with 0x44 only when the value is exactly one character long; longer
     * values are returned unchanged.
     */
    private static char[] mask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, cycling through five keys, and
     * interns the resulting string.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
