/*
 * Gives out the next message number for a message domain using two JDBC statements bound to the
 * domain id: an update on the domain's row, then a query that reads a single long back. An update
 * touching no rows is treated as an unknown domain and raised as a database access exception
 * carrying a logged message. All SQL text and names are static strings built once at class load
 * through decode.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.MessageDomainSequenceDAO;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.foundation.log.LogProxy;

public class MessageDomainSequenceDAOImpl extends SpringJDBCDAOImpl implements MessageDomainSequenceDAO {

    /**
     * These names stay above the SQL fields because a static initializer may not read a later
     * static field by its simple name.
     */
    private static String MSG_DMN = decode("");

    private static String LAST_MSG_NBR = decode("");

    private static String MSG_DMN_ID = decode("");

    private static String SQL_QUERY_UPDATE_MSG_NBR = decode("") + MSG_DMN + decode("") + LAST_MSG_NBR + decode("")
            + LAST_MSG_NBR + decode("") + LAST_MSG_NBR + decode("") + decode("") + MSG_DMN_ID + decode("");

    private static String SQL_QUERY_GET_NEXT_VALUE = decode("") + LAST_MSG_NBR + decode("") + MSG_DMN + decode("")
            + MSG_DMN_ID + decode("");

    private LogProxy logProxy = new LogProxy(getClass());

    private LogProxy getLogProxy() {
        return logProxy;
    }

    @Override
    public long nextMessageNumber(MessageDomain messageDomain) {
        // A count of zero means no row matched the domain id.
        int rowCount = getJdbcTemplate().update(SQL_QUERY_UPDATE_MSG_NBR,
                new Object[] { Long.valueOf(messageDomain.getId()) });
        if (rowCount == 0) {
            throw new TelviRoDatabaseAccessException(getLogProxy().logString(
                    com.mitebex.apex.dao.LogMessages.INVALID_MSG_DOMAIN_IN,
                    new Object[] { messageDomain.getName() }));
        }

        // Runs only after the update succeeds; queryForLong expects exactly one row with one
        // numeric column.
        return getJdbcTemplate().queryForLong(SQL_QUERY_GET_NEXT_VALUE,
                new Object[] { Long.valueOf(messageDomain.getId()) });
    }

    /**
     * Restores an encoded string constant: a single-character value is first
     * xor-ed with 0xf, then every character is xor-ed with a five-step key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // For a single character the result is the character xor-ed with 0xf and then with 92,
            // the key for index 0.
            chars[0] ^= 0xf;
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions, so index 7 gives 7 % 5 = 2 and returns 82.
     */
    private static int keyFor(int index) {
        switch (index % 5) {
            case 0:
                return 92;
            case 1:
                return 106;
            case 2:
                return 82;
            case 3:
                return 20;
            default:
                return 15;
        }
    }

}
