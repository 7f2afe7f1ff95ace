package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

/**
 * <B>Non-Referenceable Class</B>
 *
 * This class is not referenceable by any class outside the Device component and
 * subject to be changed without notice.
 *
 * Class to provide message processing to response prcoessor
 *
 */
public final class InboundMessageProcessor extends MessageProcessor {

    /**
     * Initializes the object.
     *
     */
    public InboundMessageProcessor() {
        super();
    }

    /**
     * Checks whether the reply body contains a notification ID matching the keyword pattern.
     *
     * @param replyBody       - reply body.
     * @param keyWord         - the key word to search
     * @param neglectChar     - any character can be replaced by the space
     * @return boolean        - true: means the reply body matches the APE reply pattern otherwise false
     *
     */
    public boolean isAPEReplyMessag(final String replyBody, final String keyWord,
                                    final char neglectChar) {

        boolean result = false;

        // A one-element array acts as an out-parameter, so the helper can return both the match
        // flag and the ID.
        long[] id = new long[1];

        result = extractNotificatinId(replyBody, keyWord, neglectChar, id);

        if (!result) {

            logDebug(LogMessages.COULD_NOT_LOCATE_NOTIFICATION_KEY,
                    new Object[]{keyWord, replyBody});
        }

        return result;

    }

    /**
     * Extracts notification ID from the reply body
     *
     * @param replyBody
     * @param keyWord
     * @param neglectChar
     * @return the notification ID, or 0 if none was found
     */
    public long extractNotifiationId(final String replyBody, final String keyWord,
                                     final char neglectChar) {

        long[] id = new long[1];

        // The flag is ignored here. The result is 0 when no pattern gave a non-zero numeric ID.
        extractNotificatinId(replyBody, keyWord, neglectChar, id);

        return id[0];

    }

    /**
     * This method accepts a subject and parses response keyword. It verifies if the response string matches the
     * keyword pattern and returns the text following the keyword.
     *
     * @param replyBody       - subject line.
     * @param keyWord         - the key word to search
     * @return responseString - the part of subject string after the key word
     */
    public String extractResponseFromSubject(final String replyBody, final String keyWord) {


        String response = "";
        String keyword = keyWord;

        if (StringUtility.isEmptyString(replyBody)) {
            logInfo(LogMessages.EMPTY_REPLY_SUBJECT, new Object[0]);
        } else if (!StringUtility.isEmptyString(keyword)) {

            // The keyword must be followed by exactly one space and then a non-space character,
            // and the match ignores case. Example: "Re: ACK yes" with keyword "ACK" yields "yes",
            // but "ACK  yes" yields "".
            keyword += " ";

            int repIndex = (replyBody.toUpperCase()).indexOf(keyword.toUpperCase());

            if (repIndex >= 0 && (replyBody.length() > (repIndex + keyword.length()))
                    && !Character.isWhitespace(replyBody.charAt(repIndex + keyword.length()))) {

                repIndex += keyword.length();
                // The response ends at the next "\n". A "\r" before that is removed by the final
                // trim.
                int endIndex = replyBody.indexOf("\n", repIndex);

                if (endIndex < 0) {
                    endIndex = replyBody.length() - 1;
                    response = replyBody.substring(repIndex);

                } else {
                    response = replyBody.substring(repIndex, endIndex);
                }
            }
        }

        return response.trim();
    }

    /**
     * This method accepts a message body and reply keyword and parses the message to extract the response.
     * The keyword is used to locate the response which follows it; if no usable response is found
     * there, the first line of the body is returned.
     * @param replyBody       - message body of the reply received from the answering party
     * @param keyWord         - (optional)expected reply keyword
     * @param responseMessage - (optional)notification text
     * @return response extracted from message body
     */
    public String extractResponse(final String replyBody, final String keyWord, final String responseMessage) {
    	
    	String keyword = keyWord;
    	String response = "";

        if (StringUtility.isEmptyString(replyBody)) {
            logInfo(LogMessages.EMPTY_REPLY_BODY, new Object[0]);
        } else if (!StringUtility.isEmptyString(keyword)) {

            // Same matching rule as extractResponseFromSubject: the keyword plus one space,
            // ignoring case, then a non-space character.
            keyword += " ";

            int repIndex = (replyBody.toUpperCase()).indexOf(keyword.toUpperCase());

            if (repIndex >= 0 && (replyBody.length() > (repIndex + keyword.length()))
                    && !Character.isWhitespace(replyBody.charAt(repIndex + keyword.length()))) {

                repIndex += keyword.length();
                int endIndex = replyBody.indexOf("\n", repIndex);

                if (endIndex < 0) {
                    endIndex = replyBody.length() - 1;
                    response = replyBody.substring(repIndex);

                } else {
                    response = replyBody.substring(repIndex, endIndex);
                }
            }
        }

        // makes sure we do not have the whole message text (notification text)
        if ((responseMessage != null)
                && !StringUtility.isEmptyString(response)
                && (responseMessage.toUpperCase().indexOf(response.toUpperCase().trim()) >= 0)) {
            // The comparison ignores case and trims the extracted response.
            response = "";
        }

        if (StringUtility.isEmptyString(response) && (replyBody != null)) {
            // As a fallback, the first line is used. If the body starts with a line break, the
            // first element is empty and so is the result.
            String[] replyArray = replyBody.split("[\r\n]+");
            if ((replyArray != null) && (replyArray.length > 0)) {
                response = replyArray[0];
            }
        }
        
        return response.trim();
    }

    /**
     * Searches the reply body for a notification ID using the given key pattern.
     *
     * @param replyBody       - reply body.
     * @param key             - the key string to search, split by "%notification key%"
     * @param neglectChar     - any character can be replaced by the space
     * @param id              - receives the notification ID in its first element
     * @return boolean        - true if a non-zero notification ID was found otherwise false
     *
     */
    private boolean extractNotificatinId(final String replyBody, final String key,
                                         final char neglectChar, long[] id) {
        boolean result = false;
        String response = replyBody;
        String[] keyWord = null;
        if (StringUtility.isEmptyString(key)) {
            // With no key, the two default patterns are tried in this order.
            keyWord = new String[]{"DEFAULT_EMAIL_NOTIFICATION_MESSAGE",
                    "DEFAULT_GSM_NOTIFICATION_MESSAGE"};
        } else {
            keyWord = new String[]{key};
        }
        // replace the neglect char with space
        if (neglectChar != ' ') {
            // The neglect character becomes a space before spaces are normalised, so the key's
            // spacing can match it.
            response = response.replace(neglectChar, ' ');
        }
        // remove extra space
        response = StringUtility.removeExtraSpaces(response);

        // Get the notification ID
        for (int i = 0; (keyWord != null) && (i < keyWord.length) && !StringUtility.isEmptyString(response); i++) {
            // remove the extra space in the key
            keyWord[i] = StringUtility.removeExtraSpaces(keyWord[i]);

            String notificationID = getNotificationId(response, keyWord[i]);
            if (notificationID != null) {
                try {
                    // The first non-zero ID wins. A zero or non-numeric ID moves on to the next
                    // pattern.
                    id[0] = Long.parseLong(notificationID.trim());
                    if (id[0] != 0) {
                        result = true;
                        return result;
                    }
                } catch (NumberFormatException ex) {
                    //ignore exception.
                    result = false;
                }

            }
        }
        return result;
    }

    /**
     * Get the % Notification Key % from the reply.
     *
     * @param response String
     * @param keyWord  String key word
     * @return String - the notification ID text, or null if not found
     */
    private String getNotificationId(final String response, final String keyWord) {

        String notificationID = null;

        String lresponse = response.toLowerCase();
        // The text before the marker is the prefix and the text after it is the suffix. Example:
        // key "Ref %notification key% end" and response "ref 42 end" give " 42 ", which the caller
        // trims to 42.
        String[] lkeyWords = keyWord.toLowerCase().split("%notification key%");
        if (lkeyWords != null && lkeyWords.length > 0) {
            for (int index = 0; index < lkeyWords.length; index++) {
                lkeyWords[index] = lkeyWords[index].trim();
            }

            int fBegin = lresponse.indexOf(lkeyWords[0]);
            if (fBegin > -1) {
                int fEnd = fBegin + lkeyWords[0].length();
                int sBegin = -1;

                // With no suffix, the ID runs to the end of the line.
                if (lkeyWords.length > 1 && fBegin > -1) {
                    sBegin = lresponse.indexOf(lkeyWords[1], fEnd);
                } else {
                    sBegin = lresponse.indexOf("\n", fBegin + lkeyWords[0].length());
                }

                if (sBegin > 0) {
                    notificationID = response.substring(fEnd, sBegin);
                } else {
                    sBegin = response.length();
                    notificationID = response.substring(fEnd, sBegin);
                }
            }
        } else {
            // This branch is reached when the key is only the marker, because the split then
            // returns an empty array. The first space-delimited token is taken as the ID.
            int index = response.indexOf(" ");
            if (index > 0) {
                notificationID = response.substring(0, index);
            } else {
                notificationID = response;
            }
        }

        return notificationID;
    }

}
