/*
 * Hands out message numbers per message domain from a counter row in the database. The class-load
 * block builds two statements from decoded fragments and the three name constants.
 * nextMessageNumber runs the update for the domain's id, rejects a domain that matched no row, and
 * then reads the stored number back with the select. Both statements are run with the domain id as
 * their one bound value.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.MessageDomainSequenceDAO;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.foundation.log.LogProxy;

public class MessageDomainSequenceDAOImpl extends SpringJDBCDAOImpl implements MessageDomainSequenceDAO {
    /**
     * Per-instance logger wrapper, used here to build the text of the exception raised when a
     * domain matches no row.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    private static final String MSG_DMN;
    private static final String LAST_MSG_NBR;
    private static final String MSG_DMN_ID;
    private static final String SQL_QUERY_UPDATE_MSG_NBR;
    private static final String SQL_QUERY_GET_NEXT_VALUE;
    static {
        StringBuilder stringBuilder;
        // The three name constants are assigned before the builders below read them, because Java
        // rejects reading a blank static final before it is assigned.
        MSG_DMN = decode("");
        LAST_MSG_NBR = decode("");
        MSG_DMN_ID = decode("");

        stringBuilder = new StringBuilder(128);
        // The update splices in LAST_MSG_NBR three times and MSG_DMN_ID once, and it is run with
        // the single value bound in nextMessageNumber.
        stringBuilder.append(decode(""))
                        .append(MSG_DMN)
                        .append(decode("")).append(LAST_MSG_NBR)
                        .append(decode("")).append(LAST_MSG_NBR)
                        .append(decode("")).append(LAST_MSG_NBR)
                        .append(decode(""))
                        .append(decode(""))
                        .append(MSG_DMN_ID)
                        .append(decode(""));
        SQL_QUERY_UPDATE_MSG_NBR = stringBuilder.toString();
        stringBuilder = new StringBuilder(128);
        // The select splices in the same three names and is run with the same domain id as the
        // update.
        stringBuilder.append(decode(""))
                        .append(LAST_MSG_NBR)
                        .append(decode(""))
                        .append(MSG_DMN)
                        .append(decode(""))
                        .append(MSG_DMN_ID)
                        .append(decode(""));
        SQL_QUERY_GET_NEXT_VALUE = stringBuilder.toString();
    }
    public long nextMessageNumber(final MessageDomain domain) {
        // The update must run before the select so that the value read back reflects this call's
        // change; its row count also serves as the existence check for the domain.
        int rowsAffected = getJdbcTemplate().update(SQL_QUERY_UPDATE_MSG_NBR, new Object[]{domain.getId()});
        // Zero rows means no row matched the domain id; the message carries the domain's name, not
        // its id.
        if(rowsAffected == 0) {
            throw new TelviRoDatabaseAccessException(getLogProxy().logString(LogMessages.INVALID_MSG_DOMAIN_IN, new Object[]{domain.getName()}));
        }
        // queryForObject with Long.class yields a boxed Long, which is unboxed into the long
        // return value.
        return getJdbcTemplate().queryForObject(SQL_QUERY_GET_NEXT_VALUE, new Object[]{domain.getId()}, Long.class);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    // Restores an encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x62;
        }
        // Each character is XORed with one of five masks chosen by its position modulo 5, so index
        // 0 and index 5 share a mask; applying the same mask again undoes it.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
