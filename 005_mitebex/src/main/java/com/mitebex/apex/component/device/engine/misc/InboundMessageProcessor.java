/*
 * Parses replies to sent alerts. It pulls a nonzero numeric notification ID out of a reply body,
 * and it pulls the chosen answer text that follows a choice keyword in a subject or body. The two
 * public ID methods both delegate to extractNotificatinId. That method normalizes the body and
 * tries each keyword through getNotificationId, passing the parsed number back in a one-element
 * array. The static initializer fills STRINGS and the AspectJ join point that the ID parser hands
 * to ExceptionLogging when a number fails to parse.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public final class InboundMessageProcessor extends MessageProcessor {
    /**
     * Static join-point part passed to the ExceptionLogging before-advice when Long.parseLong
     * rejects a candidate ID.
     */
    private static final EnclosingStaticPart ajc$tjp_0;
    /**
     * String table: index 0 splits a keyword into start and end markers, 1 splits the body in the
     * extractResponse fallback, 2 and 3 are the default notification keywords, and 4 and 5 are the
     * Factory arguments.
     */
    private static final String[] STRINGS;

    // Builds the masked string table and the join point used for exception logging.
    static {
        try {
            String[] strings = new String[6];
            strings[0] = unmask(mask(""));
            strings[1] = unmask(mask(""));
            strings[2] = unmask(mask(""));
            strings[3] = unmask(mask(""));
            strings[4] = unmask(mask(""));
            strings[5] = unmask(mask(""));
            STRINGS = strings;
            // The Factory takes a source name and a class loaded by name from the table, so the
            // initializer must fill STRINGS before this line.
            Factory factory = new Factory(STRINGS[4], Class.forName(STRINGS[5]));
            ajc$tjp_0 = factory.makeESJP(unmask(mask("")),
                    factory.makeMethodSig("", unmask(mask("")),
                            STRINGS[5],
                            unmask(mask("")),
                            unmask(mask("")), "",
                            unmask(mask(""))), 145);
        } catch (Throwable thrown) {
            // A static initializer cannot declare checked exceptions such as the
            // ClassNotFoundException from Class.forName, so any failure is rethrown through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True only when some keyword yields a nonzero parsed ID; the number itself is discarded into
     * a throwaway array.
     */
    public boolean isAPEReplyMessag(String messageBody, String notificationKeyword, char wrapChar) {
        return extractNotificatinId(messageBody, notificationKeyword, wrapChar, new long[1]);
    }

    /**
     * The array starts at 0 and a nonzero parse returns at once, so the result is either the first
     * nonzero ID found or 0.
     */
    public long extractNotifiationId(String messageBody, String notificationKeyword, char wrapChar) {
        long[] notificationString = new long[1];
        extractNotificatinId(messageBody, notificationKeyword, wrapChar, notificationString);
        return notificationString[0];
    }

    /**
     * Finds the keyword case-insensitively and returns the trimmed text after it, up to the next
     * newline or to the end of the subject. For example, with subject "Re: CHOICE: yes" and
     * keyword "choice:", the match is at 4 and the text starts at 11, giving "yes". An empty
     * keyword, or a keyword that is not found, yields "".
     */
    public String extractResponseFromSubject(String subject, String choiceKeyword) {
        String response = "";
        if (StringUtility.isEmptyString(subject)) {
            logInfo(LogMessages.EMPTY_REPLY_SUBJECT, new Object[0]);
            if (MessageProcessor.z == 0) {
                return response.trim();
            }
        }
        if (!StringUtility.isEmptyString(choiceKeyword)) {
            int subLen;
            // The index found in the upper-cased copy is reused on the original subject, which
            // assumes upper-casing keeps the string length.
            int begingOfTheResponse = subject.toUpperCase().indexOf(choiceKeyword.toUpperCase());
            if (begingOfTheResponse >= 0) {
                subLen = begingOfTheResponse + choiceKeyword.length();
                int endOfTheResponse = subject.indexOf("\n", subLen);
                if (endOfTheResponse < 0) {
                    endOfTheResponse = subject.length() - 1;
                    response = subject.substring(subLen);
                    if (MessageProcessor.z != 0) {
                        response = subject.substring(subLen, endOfTheResponse);
                    } else {
                        return response.trim();
                    }
                }
                response = subject.substring(subLen, endOfTheResponse);
            }
        }
        return response.trim();
    }

    /**
     * Same keyword extraction as extractResponseFromSubject, but on the body, followed by two
     * post-steps. An answer whose upper-cased trimmed text occurs inside anStrip is discarded. An
     * empty answer then falls back to the first piece of the body split by STRINGS[1].
     */
    public String extractResponse(String messageBody, String choiceKeyword, String anStrip) {
        String response = "";
        extraction: {
            if (StringUtility.isEmptyString(messageBody)) {
                logInfo(LogMessages.EMPTY_REPLY_BODY, new Object[0]);
                if (MessageProcessor.z == 0) {
                    break extraction;
                }
            }
            if (!StringUtility.isEmptyString(choiceKeyword)) {
                int subLen;
                int begingOfTheResponse = messageBody.toUpperCase().indexOf(choiceKeyword.toUpperCase());
                if (begingOfTheResponse >= 0) {
                    subLen = begingOfTheResponse + choiceKeyword.length();
                    int endOfTheResponse = messageBody.indexOf("\n", subLen);
                    if (endOfTheResponse < 0) {
                        endOfTheResponse = messageBody.length() - 1;
                        response = messageBody.substring(subLen);
                        if (MessageProcessor.z != 0) {
                            response = messageBody.substring(subLen, endOfTheResponse);
                        }
                    } else {
                        response = messageBody.substring(subLen, endOfTheResponse);
                    }
                }
            }
        }
        // Containment is tested against the whole anStrip text, so an answer "no" is cleared when
        // anStrip is "Reply YES or NO".
        if (anStrip != null) {
            String anStripUC = anStrip.toUpperCase();
            String responseUC = response.toUpperCase();
            if (!StringUtility.isEmptyString(response) && anStripUC.indexOf(responseUC.trim()) >= 0) {
                response = "";
            }
        }
        // The fallback also runs after an empty body broke out of the labelled block, so it splits
        // messageBody in that case too.
        if (StringUtility.isEmptyString(response)) {
            String[] tempItems = messageBody.split(STRINGS[1]);
            if (tempItems != null && tempItems.length >= 0) {
                response = tempItems[0];
            }
        }
        return response.trim();
    }

    /**
     * Loop driven by continueFlag. When the flag is set, it checks that keyword index i is still
     * in range and returns false when the keywords are exhausted. When the flag is clear, it tries
     * keyword i against the body. A nonzero parse returns true. A zero value or an unparsable one
     * advances to the next keyword. An empty body returns false.
     */
    private boolean extractNotificatinId(String messageBody, String notificationKeyword, char wrapChar, long[] notificationNumber) {
        String replyBody = messageBody;
        String[] notificationKeywords = null;
        if (StringUtility.isEmptyString(notificationKeyword)) {
            // With no keyword given, the two default keywords from the table are tried in order.
            notificationKeywords = new String[]{STRINGS[2], STRINGS[3]};
            if (MessageProcessor.z != 0) {
                notificationKeywords = new String[]{notificationKeyword};
            }
        } else {
            notificationKeywords = new String[]{notificationKeyword};
        }
        // Turns the wrap character into a space, so with '#' the body "ID#42#" becomes "ID 42 "
        // before spaces are normalized.
        if (wrapChar != ' ') {
            replyBody = replyBody.replace(wrapChar, ' ');
        }
        replyBody = StringUtility.removeExtraSpaces(replyBody);
        boolean continueFlag = MessageProcessor.z == 0;
        int i = 0;
        while (true) {
            if (continueFlag) {
                if (notificationKeywords == null || i >= notificationKeywords.length) {
                    return false;
                }
                continueFlag = false;
            } else if (!StringUtility.isEmptyString(replyBody)) {
                // Only the local keyword array is overwritten, so the caller's keyword string is
                // untouched.
                notificationKeywords[i] = StringUtility.removeExtraSpaces(notificationKeywords[i]);
                String strNotification = getNotificationId(replyBody, notificationKeywords[i]);
                if (strNotification != null) {
                    try {
                        // The candidate is trimmed first, because getNotificationId returns the
                        // raw text right after the start marker, leading space included.
                        notificationNumber[0] = Long.parseLong(strNotification.trim());
                        if (notificationNumber[0] != 0) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        ExceptionLogging.aspectOf()
                                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                    }
                }
                i++;
                continueFlag = true;
            } else {
                return false;
            }
        }
    }

    /**
     * Splits the keyword by STRINGS[0] into a start marker and an optional end marker, each
     * trimmed and lower-cased. It locates the start marker in a lower-cased copy of the body and
     * returns the original-case text after it. That text ends at the end marker if one follows,
     * else at the next newline. For example, markers "id:" and "." in "ref id: 42. ok" give " 42".
     * If the start marker is missing, the result is null.
     */
    private String getNotificationId(String replyBody, String notificationKeyword) {
        String notificationString = null;
        String replyBodyLC = replyBody.toLowerCase();
        String[] notificationKeywordVariants = notificationKeyword.toLowerCase().split(STRINGS[0]);
        if (notificationKeywordVariants != null && notificationKeywordVariants.length > 0) {
            int i = 0;
            while (i < notificationKeywordVariants.length) {
                notificationKeywordVariants[i] = notificationKeywordVariants[i].trim();
                i++;
            }
            int positionOfNotificationId = replyBodyLC.indexOf(notificationKeywordVariants[0]);
            if (positionOfNotificationId > -1) {
                i = positionOfNotificationId + notificationKeywordVariants[0].length();
                int endOfTheNotificationId = -1;
                if (notificationKeywordVariants.length > 1 && positionOfNotificationId > -1) {
                    endOfTheNotificationId = replyBodyLC.indexOf(notificationKeywordVariants[1], i);
                    if (MessageProcessor.z != 0) {
                        endOfTheNotificationId = replyBodyLC.indexOf("\n", positionOfNotificationId + notificationKeywordVariants[0].length());
                    }
                } else {
                    endOfTheNotificationId = replyBodyLC.indexOf("\n", positionOfNotificationId + notificationKeywordVariants[0].length());
                }
                // indexOf gives -1 when neither the end marker nor a newline follows, which leads
                // to the fallback below.
                if (endOfTheNotificationId > 0) {
                    return replyBody.substring(i, endOfTheNotificationId);
                }
                // With no terminator, the text runs to length minus one, so the body's last
                // character is left out.
                return replyBody.substring(i, replyBody.length() - 1);
            }
            return notificationString;
        }
        // Reached only when the split yields no elements; the first space-delimited word of the
        // body, or the whole body, is returned instead.
        int firstPosOfSpace = replyBody.indexOf(" ");
        if (firstPosOfSpace > 0) {
            return replyBody.substring(0, firstPosOfSpace);
        }
        return replyBody;
    }

    // First step of restoring a masked string: a single character gets an extra mask.
    private static char[] mask(String s) {
        // Works in place: the same array that came in is returned, changed only when it holds
        // exactly one character.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x71;
        return chars;
    }

    // Second step of restoring a masked string: cyclic XOR with a five-value key.
    private static String unmask(char[] chars) {
        // The key is chosen by position modulo 5, so index 7 uses the case 2 value. The array is
        // changed in place, and interning makes equal results share one String instance.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Generic erasure turns the cast into a no-op, so any Throwable, checked or not, is rethrown
     * undeclared. The RuntimeException return type lets callers write "throw sneakyThrow(...)" so
     * the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
