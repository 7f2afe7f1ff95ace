package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Utility methods to process inbound notification messages.
 */
public final class InboundMessageProcessor extends MessageProcessor {

    /**
     * Determines whether an inbound message is an alarm point response message.
     * 
     * @param subject
     *            Subject of a message.
     * @param replySubject
     *            Delimiter that indicates start of response in the subject
     *            line.
     * @return If subject line of the message containes a notification id the
     *         method returns 'true' otherwise 'false'.
     */
    public boolean isAPEReplyMessag(String subject, String replySubject, char subjectDelimiter) {

        return extractNotificatinId(subject, replySubject, subjectDelimiter, new long[1]);
    }

    /**
     * Extracts notification id from reply subject.
     * 
     * @param subject
     *            Subject of an inbound message.
     * @param replySubject
     *            String placed in subject line which indicates start of
     *            response sent to the device that originated notification
     * @return Notification ID
     */
    public long extractNotifiationId(String subject, String replySubject, char subjectDelimiter) {

        long[] notificationIdAsArrayOfLong = new long[1];

        extractNotificatinId(subject, replySubject, subjectDelimiter, notificationIdAsArrayOfLong);

        return notificationIdAsArrayOfLong[0];

    }

    /**
     * Extracts from the subject response text sent from the device or user. If
     * subject does not have response return empty string
     * 
     * @param subject
     *            Subject of an inbound message.
     * @param replySubject
     *            Keyword that indicates start of response in the subject line.
     * @return SMS response text if any
     */
    public String extractResponseFromSubject(String subject, String replySubject) {

        String result = "";

        if (StringUtility.isEmptyString(subject)) {
            logInfo(LogMessages.EMPTY_REPLY_SUBJECT, new Object[0]);
            return result.trim();
        }

        if (!StringUtility.isEmptyString(replySubject)) {
            int paslIndex = subject.toUpperCase().indexOf(replySubject.toUpperCase());

            if (paslIndex >= 0) {
                int startIndex = paslIndex + replySubject.length();
                int endIndex = subject.indexOf("\n", startIndex);

                if (endIndex < 0) {
                    endIndex = subject.length() - 1;
                    result = subject.substring(startIndex);
                } else {
                    result = subject.substring(startIndex, endIndex);
                }
            }
        }

        return result.trim();
    }

    /**
     * Extract the SMS response from the incoming email body.
     * 
     * @param body
     *            Body of an incoming email to be parsed for SMS reponse.
     * @param replySubject
     *            The reply subject to be used to parse.
     * @param deviceNames
     *            The device names to be excluded when parsing the response.
     * 
     * @return The SMS response if exists.
     */
    public String extractResponse(String body, String replySubject, String deviceNames) {

        String result = "";

        if (StringUtility.isEmptyString(body)) {
            logInfo(LogMessages.EMPTY_REPLY_BODY, new Object[0]);
        } else if (!StringUtility.isEmptyString(replySubject)) {
            int paslIndex = body.toUpperCase().indexOf(replySubject.toUpperCase());

            if (paslIndex >= 0) {
                int startIndex = paslIndex + replySubject.length();
                int endIndex = body.indexOf("\n", startIndex);

                if (endIndex < 0) {
                    endIndex = body.length() - 1;
                    result = body.substring(startIndex);
                } else {
                    result = body.substring(startIndex, endIndex);
                }
            }
        }

        if (deviceNames != null && !StringUtility.isEmptyString(result)) {
            if (deviceNames.toUpperCase().indexOf(result.toUpperCase().trim()) >= 0) {
                result = "";
            }
        }

        if (StringUtility.isEmptyString(result) && body != null) {
            String[] msgLines = body.split("");

            if ((msgLines != null) && (msgLines.length > 0)) {
                result = msgLines[0];
            }
        }

        return result.trim();
    }

    /**
     * Extracts notification Id from the subject of a message. If notification Id
     * is not found, returns false.
     * 
     * @param subject
     *            Subject of a message
     * @param replySubject
     *            String placed in subject line to indicate start of SMS
     *            response.
     * @param notificationIdDelimiter
     *            Notification id delimiter. If it is not space the method
     *            replace it to space prior to notification search.
     * @param notificationIdAsArrayOfLong
     *            Array of long where the integer value of an extracted
     *            notification ID is stored.
     * @return if subject line of the message contain the notification id the
     *         method returns 'true' otherwise 'false'
     */
    private boolean extractNotificatinId(String subject, String replySubject, char notificationIdDelimiter,
            long notificationIdAsArrayOfLong[]) {

        String str = subject;

        String notificationIdTags[] = null;

        if (StringUtility.isEmptyString(replySubject)) {
            notificationIdTags = new String[2];
            notificationIdTags[0] = "";
            notificationIdTags[1] = "";
        } else {
            notificationIdTags = new String[1];
            notificationIdTags[0] = replySubject;

        }

        if (' ' != notificationIdDelimiter) {
            str = str.replace(notificationIdDelimiter, ' ');
        }

        str = StringUtility.removeExtraSpaces(str);

        String tempStr = null;

        for (int i = 0; (i < notificationIdTags.length && (!StringUtility.isEmptyString(str)));) {

            notificationIdTags[i] = StringUtility.removeExtraSpaces(notificationIdTags[i]);

            tempStr = getNotificationId(str, notificationIdTags[i]);

            // If tempStr is not null try to recover Notification Id
            if (null != tempStr) {
                try {
                    notificationIdAsArrayOfLong[0] = Long.parseLong(tempStr.trim());
                    final long defNotifId = 0;

                    if (notificationIdAsArrayOfLong[0] != defNotifId) {
                        return true;
                    }

                } catch (NumberFormatException e) {
                    // logged by the ExceptionLogging aspect; continue with the next tag
                }
            }

            i++;
        }

        // no notification found
        return false;
    }

    /**
     * Extracts notification id from the SMS text. Returns null if the tag
     * specified was not found.
     * 
     * @param subject
     *            Subject of an inbound email message
     * @param tagToSearchFor
     *            Reply message tag.
     * @return Notification id or null.
     */
    private String getNotificationId(String subject, String tagToSearchFor) {

        String notificationId = null;
        String parts[] = null;
        String origSubjct = subject;
        subject = subject.toLowerCase();
        tagToSearchFor = tagToSearchFor.toLowerCase();
        parts = tagToSearchFor.split("");

        if ((parts == null) || (!(parts.length > 0))) {
            int idx = origSubjct.indexOf(" ");
            if (idx > 0) {
                // process subjects like "1234 Water"
                notificationId = origSubjct.substring(0, idx);
            } else {
                notificationId = origSubjct;
            }
            return notificationId;
        }

        for (int i = 0; i < parts.length;) {
            parts[i] = parts[i].trim();
            i++;
        }

        if (parts.length > 0) {

            int idx = subject.indexOf(parts[0]);

            if (idx > -1) {
                final int startIndex = idx + parts[0].length();
                int endIndex = -1;

                if ((parts.length > 1) && (idx > -1)) {
                    endIndex = subject.indexOf(parts[1], startIndex);
                } else {
                    endIndex = subject.indexOf("\n", idx + parts[0].length());
                }

                if (endIndex > 0) {
                    notificationId = origSubjct.substring(startIndex, endIndex);
                } else {
                    notificationId = origSubjct.substring(startIndex, origSubjct.length());
                }
            }

        }

        return notificationId;

    }
}
