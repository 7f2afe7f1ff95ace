package com.mitebex.apex.dao.hibernate.interceptors;

import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.AuditableTableRegistry;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * Interceptor which stamps the current user id on auditable model objects
 * and injects an audit column with the user id into inserts and updates on
 * auditable tables.
 */
public class ApplicationAuditInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = -696148275429520368L;

    final protected Log logger = LogFactory.getLog(getClass());

    private LoggedInUserRegistry loggedInUserRegistry;

    private AuditableTableRegistry auditableTableRegistry;

    private Collection<String> auditableTables;
    
    private Long internalUserId;

    // String table, XOR-decoded at class initialization.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("") };

    private enum StatementType {
        INSERT {
            @Override
            public int getTableNameIdx() {
                return 2;
            }
        },
        UPDATE {
            @Override
            public int getTableNameIdx() {
                return 1;
            }
        },
        DELETE {
            @Override
            public int getTableNameIdx() {
                return 2;
            }
        };

        public int getTableNameIdx() {
            return -1;
        }
    }

    /**
     * Reverses the XOR encoding of a string table entry.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
        case 0:
            return 26;
        case 1:
            return 69;
        case 2:
            return 47;
        case 3:
            return 18;
        default:
            return 123;
        }
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state,
            String[] propertyNames, Type[] types) {

    	if (entity instanceof AuditableModelObject && entity instanceof AuditableModelObject) {
    		// Update the AuditableModelObject
    		updateWebUpdated(state, propertyNames);
    	}

    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state,
            String[] propertyNames, Type[] types) {
       
        // save
        if (entity instanceof AuditableModelObject) {
            // Update the AuditableModelObject
            return updateWebUpdated(state, propertyNames);
        }
       

        return false;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] state,
            Object[] previousState, String[] propertyNames, Type[] types) {
       
        // For auditable ModelObjects
        if (entity instanceof AuditableModelObject) {
        	// Update the AuditableModelObject
            return updateWebUpdated(state, propertyNames);
        }
              
        return false;
    }

    public void onCollectionRemove(Object collection, Serializable key) {
    	
    }

    public void onCollectionUpdate(Object collection, Serializable key) {

    }
    
    public void onCollectionRecreate(Object collection, Serializable key) {
	
	}

    /**
     * Sets the user id on the first matching audit property.
     */
    private boolean updateWebUpdated(Object[] state, String[] propertyNames) {
        // Update the AuditableModelObject
        for (int i = 0; i < state.length; i++) {
            if (propertyNames[i].equalsIgnoreCase(STRINGS[0])) {
                state[i] = getUserId();
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the audit column to inserts and updates on the list of auditable
     * tables.
     */
    @Override
    public String onPrepareStatement(String sql) {
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[4] + sql + STRINGS[1]);
        }

        // Statements with this prefix are passed through unchanged.
        if (sql.startsWith(STRINGS[2])) {
            return sql;
        }

        // Refresh auditable tables from the auditable table registry.
        auditableTables = auditableTableRegistry == null ? new HashSet<String>()
                : auditableTableRegistry.getDisplayNameTableNameMap().values();

        if (sql.startsWith(STRINGS[5])) {
            String tableName = getTableName(sql, StatementType.UPDATE);

            if (auditableTables.contains(tableName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[7] + tableName
                            + STRINGS[3] + getUserId()
                            + "");
                }

                return injectWebUpdated(sql, tableName,
                        StatementType.UPDATE);
            }
        } else if (sql.startsWith(STRINGS[6])) {
            String tableName = getTableName(sql, StatementType.INSERT);

            if (auditableTables.contains(tableName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[8] + tableName
                            + STRINGS[3] + getUserId()
                            + "");
                }

                return injectWebUpdated(sql, tableName,
                        StatementType.INSERT);
            }
        }

        return sql;
    }

    /**
     * Injects the audit column and the user id into this statement, unless
     * the statement already contains it.
     */
    private String injectWebUpdated(String sql, String tableName,
            StatementType statementType) {

        StringBuilder sb = new StringBuilder(500);

        if (sql.contains(STRINGS[11])) {
            return sql;
        }

        if (statementType == StatementType.UPDATE) {
            String[] words = sql.split(" ");
            for(int i = 0; i < words.length; i++) {
                if(words[i].equalsIgnoreCase(STRINGS[9])) {
                    sb.append(STRINGS[12])
                        .append(getUserId())
                        .append(" ")
                        .append(words[i])
                        .append(" ");
                }
                else {
                    sb.append(words[i])
                        .append(" ");
                }
            }
            

            return sb.toString();

        } else if (statementType == StatementType.INSERT) {
            int openParenthesisIndex = sql.indexOf("");
            int closeParenthesisIndex = sql.indexOf("",
                    openParenthesisIndex + 1);

            sb.append(sql.substring(0, openParenthesisIndex))
                .append(STRINGS[10])
                .append(sql.substring(openParenthesisIndex, closeParenthesisIndex))
                .append("")
                .append(getUserId())
                .append(sql.substring(closeParenthesisIndex));

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Get the table name from the statement. Assumes that the beginning of the
     * statement string is the insert or update verb, assumption is that there
     * is always at least one whitespace between the verb and the statement.
     */
    private String getTableName(String sql, StatementType statementType) {
        String[] segments = sql.split(" ");
        int index = statementType.getTableNameIdx();
        if (index >= segments.length || index == -1) {
            return "";
        }
        return segments[statementType.getTableNameIdx()];
    }

    public LoggedInUserRegistry getLoggedInUserRegistry() {
        return loggedInUserRegistry;
    }

    public void setLoggedInUserRegistry(
            LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }
    
    /**
     * If the internalUserId is set, then this will return the internalUserId, otherwise it will return the logged in user
     */
    private Long getUserId() {
        return getInternalUserId() != null ? getInternalUserId() : getLoggedInUserRegistry().getLoggedInUserId();
    }

    public AuditableTableRegistry getAuditableTableRegistry() {
        return auditableTableRegistry;
    }

    public void setAuditableTableRegistry(
            AuditableTableRegistry auditableTableRegistry) {
        this.auditableTableRegistry = auditableTableRegistry;
    }
    
    public Long getInternalUserId() {
        return internalUserId;
    }

    public void setInternalUserId(Long internalUserId) {
        this.internalUserId = internalUserId;
    }

}
