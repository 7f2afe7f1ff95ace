/*
 * Hands out per-domain message numbers from the msg_dmn table. nextMessageNumber first increments
 * last_msg_nbr in place for the domain's id, starting it at 1 when the column is null. It then
 * reads the stored value back in a second statement and returns it. A domain with no matching row
 * fails the update and raises a database-access exception before any read.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.MessageDomainSequenceDAO;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.foundation.log.LogProxy;

public class MessageDomainSequenceDAOImpl extends SpringJDBCDAOImpl implements MessageDomainSequenceDAO {

    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Table Message Domain name
     */
    private static String MSG_DMN = "msg_dmn";

    /**
     * Column Last sequence value column name
     */
    private static String LAST_MSG_NBR = "last_msg_nbr";

    /**
     * Column Message Domain Id
     */
    private static String MSG_DMN_ID = "msg_dmn_id";

    /**
     * SQL to perform next sequence value update
     */
    private static String SQL_QUERY_UPDATE_MSG_NBR =
        new StringBuilder("UPDATE  ").append(MSG_DMN).append(" SET ").append(LAST_MSG_NBR).append(
            " =  CASE WHEN ").append(LAST_MSG_NBR).append(" IS NULL THEN 1 ELSE ").append(LAST_MSG_NBR).append(" + 1 END ").append(
            " WHERE ").append(MSG_DMN_ID).append(" = ?").toString();

    /**
     * SQL to retrieve next sequence value
     */

    private static String SQL_QUERY_GET_NEXT_VALUE =
        new StringBuilder("SELECT ").append(LAST_MSG_NBR).append("  FROM ").append(MSG_DMN).append(" WHERE ").append(
            MSG_DMN_ID).append(" = ?").toString();

    /**
     * @see com.mitebex.apex.dao.MessageDomainSequenceDAO#nextMessageNumber(com.mitebex.apex.model.messaging.MessageDomain)
     */
    public long nextMessageNumber(MessageDomain messageDomain) {
        // Incrementing before reading means the caller gets the new number: a stored 4 becomes 5
        // and 5 is returned, while null becomes 1.
        int result = getJdbcTemplate().update(SQL_QUERY_UPDATE_MSG_NBR, new Object[] { Long.valueOf(messageDomain.getId()) });

        // Zero rows updated means no msg_dmn row has this domain id; the domain's name is filled
        // into the logged message.
        if (result == 0) {
            throw new TelviRoDatabaseAccessException(getLogProxy().logString(
                com.mitebex.apex.dao.LogMessages.INVALID_MSG_DOMAIN_IN, messageDomain.getName()));
        }

        // Reads back the value just written by the update, keyed by the same domain id.
        return Long.valueOf(
            getJdbcTemplate().queryForLong(SQL_QUERY_GET_NEXT_VALUE, new Object[] { Long.valueOf(messageDomain.getId()) })).longValue();
    }

    /**
     * Getter method for logProxy.
     * 
     * @return LogProxy logProxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}
