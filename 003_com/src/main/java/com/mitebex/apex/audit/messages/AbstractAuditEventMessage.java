/*
 * Subclasses supply their tokens as an ordered map, and getTokenMessage escapes and joins them
 * into one string. A subclass constructor passes a stored string and its token names to
 * parseMessage, which undoes the escaping. A null value comes back as "", so subclasses treat an
 * empty value as absent. For example, the name "a;b" with the value "x=y" is written as a\;b=x\=y.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the structured messages kept in the token message of an audit event. A message is a
 * list of named tokens, written as {@code name=value} pairs separated by ';'. A backslash escapes
 * '\', ';' and '=' inside names and values. A null value is written as an empty value.
 */
public abstract class AbstractAuditEventMessage {

    private static final char SEPARATOR = ';';
    private static final char ASSIGN = '=';
    private static final char ESCAPE = '\\';

    /**
     * @return the tokens of this message in the order they are written
     */
    protected abstract Map<String, String> getTokens();

    /**
     * @return the message as it is stored in the token message of an audit event
     */
    public String getTokenMessage() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> token : getTokens().entrySet()) {
            // The separator goes only between tokens, so the text never starts or ends with ';'.
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            escape(sb, token.getKey());
            sb.append(ASSIGN);
            escape(sb, token.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads a stored message. Tokens whose name is not one of the valid tokens are skipped, so a
     * class can read the tokens it knows from the message of a subclass.
     *
     * @return the values of the valid tokens found, by name
     * @throws TelviRoInvalidDataException if the message is null or a token has no '='
     */
    protected Map<String, String> parseMessage(String message, Collection<String> validTokens)
        throws TelviRoInvalidDataException {
        if (message == null) {
            throw new TelviRoInvalidDataException("Audit token message is null.");
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        StringBuilder current = new StringBuilder();
        String name = null;
        boolean escaped = false;
        // Runs one step past the end so the last token is stored by the same separator branch as
        // the others.
        for (int i = 0; i <= message.length(); i++) {
            boolean end = i == message.length();
            char c = end ? SEPARATOR : message.charAt(i);
            if (escaped) {
                current.append(c);
                escaped = false;
            } else if (!end && c == ESCAPE) {
                escaped = true;
            } else if (c == ASSIGN && name == null) {
                name = current.toString();
                current.setLength(0);
            } else if (c == SEPARATOR) {
                if (name == null) {
                    // An empty string yields an empty map; text without '=', such as "abc", or a
                    // stray ';' throws instead.
                    if (end && current.length() == 0 && values.isEmpty()) {
                        break; // empty message
                    }
                    throw new TelviRoInvalidDataException("Invalid audit token message: " + message);
                }
                // A null list keeps every token; a repeated name keeps its last value.
                if (validTokens == null || validTokens.contains(name)) {
                    values.put(name, current.toString());
                }
                name = null;
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        return values;
    }

    private static void escape(StringBuilder sb, String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ESCAPE || c == SEPARATOR || c == ASSIGN) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
    }

    @Override
    public String toString() {
        return getTokenMessage();
    }
}
