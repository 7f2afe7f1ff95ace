/*
 * Base class for the JDBC data-access objects, adding key and id generation to Spring's
 * JdbcDaoSupport. newPrimaryKey produces strictly increasing time-based keys from a counter shared
 * by every instance in the JVM, without touching the database. generateUniqueId reads a sequence
 * value with a lock clause appended and then runs the sequence update. The lock clause is chosen
 * once per instance from the data source URL. A named-parameter template wrapping the plain JDBC
 * template is created lazily for subclasses.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class SpringJDBCDAOImpl extends JdbcDaoSupport {
    private static final String UPDATE_HIBERNATE_SEQUENCES;
    private static final String SELECT_FROM_HIBERNATE_SEQUENCES;
    private static final String URL_MARKER;
    private static final String DEFAULT_UPDATE_LOCK_STMT;
    private static final String MARKED_URL_UPDATE_LOCK_STMT;

    /**
     * Null until it is first chosen or set, and cached afterwards, so later changes to the data
     * source do not alter it.
     */
    private String updateLockStmt;

    /**
     * Static and public, so one setting affects every instance; a non-zero value makes
     * getUpdateLockStmt read the URL through the project's own data source type even when the
     * source is a BasicDataSource.
     */
    public static int useTelviRoSource;

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Holds the last key handed out; it is static so keys keep increasing across all DAO instances
     * and subclasses in the JVM.
     */
    private static final AtomicLong LAST_PRIMARY_KEY = new AtomicLong();

    static {
        UPDATE_HIBERNATE_SEQUENCES = decode("");

        SELECT_FROM_HIBERNATE_SEQUENCES = decode("");

        URL_MARKER = decode("");
        DEFAULT_UPDATE_LOCK_STMT = decode("");
        MARKED_URL_UPDATE_LOCK_STMT = decode("");
    }

    public long newPrimaryKey() {
        // Compare-and-set loop: if another thread changed the counter between the get and the set,
        // it retries with the new value. Example: with last at 1000 and the clock at 1000 it
        // returns 1001, with the clock at 1005 it returns 1005, and a clock moved back still gives
        // last + 1.
        while (true) {
            long last = LAST_PRIMARY_KEY.get();
            long next = Math.max(System.currentTimeMillis(), last + 1);
            if (LAST_PRIMARY_KEY.compareAndSet(last, next))
                return next;
        }
    }

    public long generateUniqueId() {
        // The value is read before the update runs, so the caller gets the pre-update value; the
        // clause from getUpdateLockStmt is appended to the select.
        long val = getJdbcTemplate().queryForObject(SELECT_FROM_HIBERNATE_SEQUENCES + getUpdateLockStmt(), Long.class);
        getJdbcTemplate().update(UPDATE_HIBERNATE_SEQUENCES);
        return val;
    }
    public String getUpdateLockStmt() {
        if (updateLockStmt == null) {
            String jdbcUrl;
            // The default is assigned first so that it stands whenever the URL lacks the marker.
            updateLockStmt = DEFAULT_UPDATE_LOCK_STMT;
            if(getDataSource() instanceof BasicDataSource){
                jdbcUrl = ((BasicDataSource)getDataSource()).getUrl();
                if(useTelviRoSource!=0) {
                    jdbcUrl = ((TelviRoDataSource)getDataSource()).getUrl();
                }
            }
            else {
                // Any data source that is not a BasicDataSource is cast to the project's data
                // source type to read its URL.
                jdbcUrl = ((TelviRoDataSource)getDataSource()).getUrl();
            }
            // choose the lock statement based on the connection url
            if (jdbcUrl.indexOf(URL_MARKER) >= 0) {
                updateLockStmt = MARKED_URL_UPDATE_LOCK_STMT;
            }
        }
        return updateLockStmt;
    }

    /**
     * A non-null value bypasses URL detection, while null makes the next getUpdateLockStmt call
     * detect again.
     */
    public void setUpdateLockStmt(String updateLockStmt) {
        this.updateLockStmt = updateLockStmt;
    }

    // Restores an encoded string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 116;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /*
     * Returns the named parameter template over the JDBC template, created on first use.
     */
    protected NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        synchronized (this) {
            // The lock makes concurrent first calls create a single template, which wraps whatever
            // getJdbcTemplate returns at that moment.
            if (this.namedParameterJdbcTemplate == null) {
                this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
            }
        }
        return this.namedParameterJdbcTemplate;
    }

}
