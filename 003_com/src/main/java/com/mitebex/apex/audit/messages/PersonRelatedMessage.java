/*
 * Holds an optional person id as the one token personId; the Long constructor and getTokens write
 * it, and the String constructor reads it back with parseMessage. A null id is written as
 * "personId=" and read back as null.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit message that names the person an audit event concerns.
 */
public class PersonRelatedMessage extends AbstractAuditEventMessage {

    public static final String PERSON_ID = "personId";

    private static final List<String> validTokens = Arrays.asList(PERSON_ID);

    private Long personId;

    public PersonRelatedMessage(Long personId) {
        this.personId = personId;
    }

    /**
     * Tokens other than personId are skipped; a non-numeric value makes Long.valueOf throw
     * NumberFormatException rather than the declared exception.
     */
    public PersonRelatedMessage(String auditMessage) throws TelviRoInvalidDataException {
        Map<String, String> values = parseMessage(auditMessage, validTokens);
        String str = values.get(PERSON_ID);
        this.personId = StringUtility.isEmptyString(str) ? null : Long.valueOf(str);
    }

    @Override
    protected Map<String, String> getTokens() {
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        tokens.put(PERSON_ID, getPersonId() == null ? "" : getPersonId().toString());
        return tokens;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
