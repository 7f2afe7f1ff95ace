/*
 * Hibernate DAO base that reads database metadata through the current session's JDBC connection
 * and builds dialect-specific SQL. getCurrentDBMS detects the product once and caches it;
 * isPartitioned, the date-difference builders and the concatenation rewrite all branch on that
 * value. Partition pruning turns a date range into numeric search criteria: pruneGreaterThan and
 * pruneLessThan run the two high-value queries and append a criterion only when a real value came
 * back. The prune flag must be set through setShouldUsePrune before isPartitionPruneAvailable is
 * called. All SQL text comes from static fields filled once when the class loads.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.SQLQuery;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Abstract implementation of the DBMetaDataDAO interface.
 */
public abstract class DBMetaDataDAOImpl extends HibernateDaoSupport implements DBMetaDataDAO {

    /**
     * Cached result of getCurrentDBMS; null until the first call, after which the product name is
     * never read again.
     */
    private TelviRoSupportedDBMS currentDBMS;
    /**
     * Cached partition check; null means not yet checked, and once set it is never cleared.
     */
    private Boolean isPartitioned;
    /**
     * Supplied through setShouldUsePrune; isUsePartitionPrune unboxes it, so it must be set before
     * pruning availability is queried.
     */
    private Boolean shouldUsePrune = null;
    /**
     * Entity class to mapped table name; only non-null names are stored, so unmapped classes are
     * looked up again on every call.
     */
    private Map<Class, String> tableNames = new HashMap<Class, String>();

    /**
     * Shared template calendar; the query methods pass the driver a clone, so each statement gets
     * its own Calendar instance.
     */
    private static Calendar sUTCCalendar;
    static {
        sUTCCalendar = Calendar.getInstance();
        // The time zone ID is built by the same prepare and xor steps used for the SQL fragments.
        sUTCCalendar.setTimeZone(TimeZone.getTimeZone(xor(prepare(""))));
    }

    private final LogProxy logProxy = new LogProxy(this.getClass());

    private static final String LEFT_HIGH_VALUE_QUERY;
    private static final String RIGHT_HIGH_VALUE_QUERY;

    // Encoded SQL fragments, decoded once when the class is loaded
    private static final String[] strings;

    static {
        // Takes the cutoff timestamp as parameter 1 and the table name as parameter 2, and returns
        // a numeric first column; used by getMaxHighValueOlderThan.
        LEFT_HIGH_VALUE_QUERY = xor(prepare(""));
        // Same parameter layout as LEFT_HIGH_VALUE_QUERY; used by getMinHighValueNewerThan.
        RIGHT_HIGH_VALUE_QUERY = xor(prepare(""));
        // Referenced by index throughout the class, so changing the order of entries changes the
        // SQL that every builder produces.
        strings = new String[]{
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare("")),
                xor(prepare(""))
        };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getCurrentConnection() {
        // The connection belongs to the current Hibernate session, so the methods here close only
        // their statements and result sets, never the connection.
        return getHibernateTemplate().getSessionFactory().getCurrentSession().connection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TelviRoSupportedDBMS getCurrentDBMS() {
        if (currentDBMS != null) {
            return currentDBMS;
        }
        try {
            // The keywords are checked in the order DB2, Oracle, SQL Server and the first match
            // wins; an unmatched product is cached as UNSUPPORTED as well.
            String databaseProductName = getCurrentConnection().getMetaData().getDatabaseProductName();
            if (databaseProductName.contains(TelviRoSupportedDBMS.DB2.getDriverKeyword())) {
                currentDBMS = TelviRoSupportedDBMS.DB2;
            } else if (databaseProductName.contains(TelviRoSupportedDBMS.ORACLE.getDriverKeyword())) {
                currentDBMS = TelviRoSupportedDBMS.ORACLE;
            } else if (databaseProductName.contains(TelviRoSupportedDBMS.SQLSERVER.getDriverKeyword())) {
                currentDBMS = TelviRoSupportedDBMS.SQLSERVER;
            } else {
                currentDBMS = TelviRoSupportedDBMS.UNSUPPORTED;
            }
        } catch (SQLException e) {
            throw new TelviRoDatabaseAccessException(e);
        }
        return currentDBMS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean isPartitionPruneAvailable() {
        // The configured flag is checked first, so when pruning is off the partition metadata
        // query never runs.
        if ((this.isUsePartitionPrune()) && (this.isPartitioned())) {
            return Boolean.valueOf(true);
        }

        return Boolean.valueOf(false);
    }

    Boolean isPartitioned() {
        Boolean partitioned;
        if (null != isPartitioned) {
            partitioned = isPartitioned;
        } else {
            // Set to false before the lookup so that a failed or non-Oracle check is cached and
            // not retried.
            isPartitioned = Boolean.valueOf(false);
            if (getCurrentDBMS() == TelviRoSupportedDBMS.ORACLE) {
                ResultSet resultSet = null;

                try {
                    // Searches for a table whose name matches the pattern in strings[15], across
                    // all catalogs, schemas and table types; any matching row marks the database
                    // as partitioned.
                    resultSet = getCurrentConnection().getMetaData().getTables(null, null, strings[15], null);
                    if ((null != resultSet) && (resultSet.next())) {
                        isPartitioned = Boolean.valueOf(true);
                    }
                } catch (SQLException e) {
                    this.logProxy.logError(LogMessages.DB_HAS_PRUNE_READ_ERROR, new Object[]{e.getMessage()});
                } finally {
                    if (null != resultSet) {
                        try {
                            resultSet.close();
                        } catch (SQLException closeError) {
                            // nothing more to do when closing fails
                        }
                    }

                }
            }

            partitioned = isPartitioned;
        }

        return partitioned;
    }

    boolean isUsePartitionPrune() {
        return this.shouldUsePrune.booleanValue();
    }

    public long getMaxHighValueOlderThan(String tableName, Date date) {
        // -1 is the "nothing found" result, also returned after a logged SQLException;
        // pruneGreaterThan ignores any value that is not positive.
        long maxHighValue = -1L;
        PreparedStatement pstmt = null;
        ResultSet results = null;
        try {
            pstmt = getCurrentConnection().prepareStatement(LEFT_HIGH_VALUE_QUERY);
            // Sets the date as a timestamp interpreted through the static calendar's time zone.
            pstmt.setTimestamp(1, new Timestamp(date.getTime()), (Calendar) sUTCCalendar.clone());
            pstmt.setString(2, tableName);
            results = pstmt.executeQuery();
            // Every row is read, and each non-null first column overwrites the last one, so the
            // result comes from the last such row.
            while (results.next()) {
                if (results.getBigDecimal(1) != null) {
                    maxHighValue = results.getBigDecimal(1).longValue();
                }
            }
        } catch (SQLException e) {
            this.logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, new Object[]{tableName, date, e.getMessage()});
        } finally {
            try {
                if (results != null) {
                    results.close();
                }
            } catch (Exception e) {
                // nothing more to do when closing fails
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                // nothing more to do when closing fails
            }
        }
        return maxHighValue;
    }

    public long getMinHighValueNewerThan(String tableName, Date date) {
        // Long.MAX_VALUE is the "nothing found" result, also returned on a logged SQLException,
        // and pruneLessThan checks for exactly this value.
        long minHighValue = 9223372036854775807L;
        PreparedStatement pstmt = null;
        ResultSet results = null;
        try {
            pstmt = getCurrentConnection().prepareStatement(RIGHT_HIGH_VALUE_QUERY);
            pstmt.setTimestamp(1, new Timestamp(date.getTime()), (Calendar) sUTCCalendar.clone());
            pstmt.setString(2, tableName);
            results = pstmt.executeQuery();
            // As in getMaxHighValueOlderThan, the last non-null first column wins.
            while (results.next()) {
                if (results.getBigDecimal(1) != null) {
                    minHighValue = results.getBigDecimal(1).longValue();
                }
            }
        } catch (SQLException e) {
            this.logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, new Object[]{tableName, date, e.getMessage()});
        } finally {
            try {
                if (results != null) {
                    results.close();
                }
            } catch (Exception e) {
                // nothing more to do when closing fails
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                // nothing more to do when closing fails
            }
        }
        return minHighValue;
    }

    public String getTableName(Class clazz) {
        if (null != this.tableNames.get(clazz)) {
            return this.tableNames.get(clazz);
        } else {
            ClassMetadata metaData = this.getHibernateTemplate().getSessionFactory().getClassMetadata(clazz);
            // Only AbstractEntityPersister metadata exposes a table name; any other metadata, or
            // none at all, gives null.
            if (null != metaData && metaData instanceof AbstractEntityPersister) {
                String tableName = ((AbstractEntityPersister) metaData).getTableName();
                if (null != tableName) {
                    this.tableNames.put(clazz, tableName);
                }

                return tableName;
            } else {
                return null;
            }
        }
    }

    /**
     * Adds "propertyName > high value" to the list and returns how many criteria were added,
     * either 0 or 1. For example, a returned high value of 1500 adds the criterion with the value
     * 1500 and returns 1, while -1 or 0 adds nothing.
     */
    int pruneGreaterThan(List<SearchCriterion> hql, Date startDate, String propertyName, String tableName) {
        int X = 0;
        long maxHighValue = -1L;
        SearchCriterion criterion = new BasicSearchCriterionImpl();
        criterion.setIsCaseInsensitive(false);
        criterion.setSearchFieldName(propertyName);
        criterion.setOperator(SearchType.GREATER_THAN);
        maxHighValue = this.getMaxHighValueOlderThan(tableName, startDate);
        criterion.setValue(maxHighValue);
        if (maxHighValue > 0L) {
            hql.add(criterion);
            ++X;
        }

        return X;
    }

    /**
     * Mirror of pruneGreaterThan that adds "propertyName < high value". A returned 2000 adds the
     * criterion and returns 1; the Long.MAX_VALUE sentinel adds nothing.
     */
    int pruneLessThan(List<SearchCriterion> hql, Date endDate, String propertyName, String tableName) {
        int added = 0;
        long unusedHighValue = -1L;
        SearchCriterion criterion = new BasicSearchCriterionImpl();
        criterion.setIsCaseInsensitive(false);
        criterion.setSearchFieldName(propertyName);
        criterion.setOperator(SearchType.LESS_THAN);
        long minHighValue = this.getMinHighValueNewerThan(tableName, endDate);
        criterion.setValue(minHighValue);
        if (minHighValue != 9223372036854775807L) {
            hql.add(criterion);
            ++added;
        }

        return added;
    }

    public void setShouldUsePrune(Boolean shouldUsePrune) {
        this.shouldUsePrune = shouldUsePrune;
    }

    /**
     * Joins the column and the two date expressions with dialect-specific fragments. DB2 wraps
     * each date in genDB2TimestampInSeconds first, and an unsupported DBMS gets strings[8] with no
     * inputs at all.
     */
    public String genAggregateDateDifferenceClause(String dbColumn, String date1, String date2) {
        TelviRoSupportedDBMS dbms = this.getCurrentDBMS();
        StringBuilder inner;
        if (dbms.equals(TelviRoSupportedDBMS.ORACLE)) {
            inner = new StringBuilder();
            inner.append(dbColumn).append(strings[5]).append(date1).append(strings[7]).append(date2).append(strings[6]);
            return inner.toString();
        } else if (dbms.equals(TelviRoSupportedDBMS.SQLSERVER)) {
            inner = new StringBuilder();
            inner.append(dbColumn).append(strings[5]).append(date1).append(strings[10]).append(date2).append(strings[13]);
            return inner.toString();
        } else if (dbms.equals(TelviRoSupportedDBMS.DB2)) {
            inner = new StringBuilder();
            inner.append(strings[12]).append(dbColumn).append("").append(this.genDB2TimestampInSeconds(date1)).append(strings[9]).append(this.genDB2TimestampInSeconds(date2)).append(strings[11]);
            return inner.toString();
        } else {
            return strings[8];
        }
    }

    /**
     * Places the same expression four times between five fixed fragments; the caller's text is
     * inserted unescaped.
     */
    public String genDB2TimestampInSeconds(String portion) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[3]).append(portion).append(strings[4]).append(portion).append(strings[0]).append(portion).append(strings[1]).append(portion).append(strings[2]);
        return sb.toString();
    }

    String convertStringConcatForDBMS(String sql) {
        // String.replaceAll treats strings[14] as a regular expression and removes every match;
        // other databases get the SQL back unchanged.
        return this.getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER) ? sql.replaceAll(strings[14], "") : sql;
    }

    /**
     * Returns the same object when nothing changed. Otherwise it returns a new query built from
     * the converted text alone, so anything set on the original query is not carried over by this
     * method.
     */
    public SQLQuery convertStringConcatForDBMS(SQLQuery query) {
        String sql = query.getQueryString();
        String convertedSql = this.convertStringConcatForDBMS(sql);
        if (!sql.equals(convertedSql)) {
            return this.getSession().createSQLQuery(convertedSql);
        } else {
            return query;
        }
    }

    // A one-character value has its single character masked separately
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // This mask changes the array in place before xor processes it, so a one-character
            // value is masked twice.
            chars[0] ^= 0x63;
        }
        return chars;
    }

    /**
     * Changes the given array in place. The key is chosen by position modulo 5 and cycles 84, 55,
     * 23, 21, 99; index 7, for example, gives 7 % 5 = 2 and key 23.
     */
    private static String xor(char[] chars) {
        int length = chars.length;

        for (int p = 0; p < length; ++p) {
            switch (p % 5) {
            case 0:
                chars[p] = (char) (chars[p] ^ 84);
                break;
            case 1:
                chars[p] = (char) (chars[p] ^ 55);
                break;
            case 2:
                chars[p] = (char) (chars[p] ^ 23);
                break;
            case 3:
                chars[p] = (char) (chars[p] ^ 21);
                break;
            default:
                chars[p] = (char) (chars[p] ^ 99);
            }
        }

        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
