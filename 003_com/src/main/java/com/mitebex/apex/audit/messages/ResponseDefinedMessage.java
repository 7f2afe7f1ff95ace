/*
 * Holds one defined response choice as an audit message and converts it both ways: from a
 * ResponseChoice object or from a token message string, and back into an ordered token map through
 * getTokens. Both constructors fill the same seven fields through the setters, under the same
 * seven keys that getTokens writes. Ordering, equality and hashing all use only the order field,
 * so two messages with the same order count as equal even when their text, digit or action differ.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Contribution;
import com.quabelor.reb.client.panel.ResponseChoice;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseDefinedMessage extends AbstractAuditEventMessage implements Comparable<ResponseDefinedMessage> {
    public static String ORDER = "order";
    public static String ACTION = "action";
    public static String DESCRIPTION = "description";
    public static String TEXT_RESPONSE = "textResponse";
    public static String VOICE_PROMPT = "voicePrompt";
    public static String CONTRIBUTION = "contribution";
    public static String DIGIT = "digit";

    /**
     * Key list passed to parseMessage when a message is rebuilt from a string; it names the same
     * seven keys getTokens writes.
     */
    private static List<String> validTokens = Arrays.asList(ResponseDefinedMessage.ORDER,
            ResponseDefinedMessage.DESCRIPTION, ResponseDefinedMessage.TEXT_RESPONSE,
            ResponseDefinedMessage.VOICE_PROMPT, ResponseDefinedMessage.DIGIT,
            ResponseDefinedMessage.ACTION, ResponseDefinedMessage.CONTRIBUTION);

    /**
     * Starts at -1 and stays so until a setter or constructor replaces it.
     */
    private int order = -1;
    private String action;
    private String contribution;
    private String textResponse;
    private String description;
    private String voicePrompt;
    private int digit = -1;

    public ResponseDefinedMessage(ResponseChoice response) {
        setOrder(response.getOrder());
        setDescription(response.getDescription());
        setTextResponse(response.getTextResponse());
        setVoicePrompt(response.getVoicePrompt());
        setDigit(response.getDigit());
        setAction(response.getAction().getAction());
        // A choice with no contribution is stored as the name of Contribution.NONE, so the field
        // is not null when the choice's contribution is null.
        String contribution = response.getContribution() == null ? Contribution.NONE.name() : response.getContribution().name();
        setContribution(contribution);
    }
    
    public ResponseDefinedMessage(String tokenMessage) throws TelviRoInvalidDataException {
        Map<String, String> tokens = parseMessage(tokenMessage, validTokens);
        // If the order token is absent (get returns null) or is not an integer, Integer.parseInt
        // throws NumberFormatException; the digit token below follows the same rule.
        setOrder(Integer.parseInt(tokens.get(ORDER)));
        setDescription(tokens.get(DESCRIPTION));
        setTextResponse(tokens.get(TEXT_RESPONSE));
        setVoicePrompt(tokens.get(VOICE_PROMPT));
        setDigit(Integer.parseInt(tokens.get(DIGIT)));
        setAction(tokens.get(ACTION));
        setContribution(tokens.get(CONTRIBUTION));
    }
    
    @Override
    protected Map<String, String> getTokens() {
        // LinkedHashMap keeps keys in insertion order, so iterating the result yields order,
        // description, textResponse, voicePrompt, digit, action, contribution.
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        tokens.put(ORDER, Integer.toString(getOrder()));
        tokens.put(DESCRIPTION, getDescription());
        tokens.put(TEXT_RESPONSE, getTextResponse());
        tokens.put(VOICE_PROMPT, getVoicePrompt());
        tokens.put(DIGIT, Integer.toString(getDigit()));
        tokens.put(ACTION, getAction());
        tokens.put(CONTRIBUTION, getContribution());
        return tokens;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContribution() {
        return contribution;
    }

    public void setContribution(String contribution) {
        this.contribution = contribution;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    public int getDigit() {
        return digit;
    }

    public void setDigit(int digit) {
        this.digit = digit;
    }

    public String getVoicePrompt() {
        return voicePrompt;
    }

    public void setVoicePrompt(String voicePrompt) {
        this.voicePrompt = voicePrompt;
    }

    /**
     * Compares order alone; for example, order 2 against order 5 gives a negative result, so
     * sorting puts the message with order 2 first.
     */
    public int compareTo(ResponseDefinedMessage other) {
        return new Long(this.getOrder()).compareTo(new Long(other.getOrder()));
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if ((obj == null) || (obj.getClass() != getClass()))
            return false;
        ResponseDefinedMessage other = (ResponseDefinedMessage) obj;
        // Equality uses the same rule as compareTo, so it holds exactly when the two orders match,
        // and it agrees with hashCode below.
        return compareTo(other) == 0;
    }

    public int hashCode() {
        // Hashes only the order, so messages that are equal under equals get the same hash.
        return new Integer(getOrder()).hashCode();
    }
}
