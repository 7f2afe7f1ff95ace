/*
 * Abstract base for Hibernate DAOs. It supplies a JDBC connection and caches the detected DBMS
 * type and the table names of entity classes. Partition pruning is treated as available only when
 * the configured flag is true and an Oracle database has the PARTITIONED_TABLES table. The DBMS
 * type and the partition check are each worked out once per instance and then cached. The two
 * prune helpers look up the high_value bounds in part_bounds nearest to a date for one table. If a
 * bound is found, they add a GREATER_THAN or LESS_THAN criterion on an id field to the caller's
 * criterion list.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.math.BigDecimal;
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

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of a Database metadata DAO
 *
 */
public abstract class DBMetaDataDAOImpl extends HibernateDaoSupport implements DBMetaDataDAO {

    protected static final Logger logger = Logger.getLogger(DBMetaDataDAOImpl.class);

    /**
     * Null until getCurrentDBMS first runs, and never changed after that.
     */
    private TelviRoSupportedDBMS currentDBMS;
    /**
     * Null means the check has not run yet; once it has run, the value is kept for this instance.
     */
    private Boolean isPartitioned;
    /**
     * Comes only from setShouldUsePrune, and is read only by isUsePartitionPrune.
     */
    private Boolean shouldUsePrune = null;
    /**
     * Per-instance cache from entity class to table name. It holds only classes whose table name
     * was found.
     */
    private Map<Class, String> tableNames = new HashMap<Class, String>();

    //static calendar reused for UTC usage in high value queries:
    private static Calendar sUTCCalendar = Calendar.getInstance();
    static {
        // The GMT calendar is set once at class load and a copy of it is passed to setTimestamp. The bound
        // instant is therefore written as UTC whatever the JVM's default zone is.
        sUTCCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private LogProxy logProxy = new LogProxy(getClass());

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.DBMetaDataDAO#getCurrentConnection()
     */
    @Override
    public Connection getCurrentConnection() {
        Connection currentConnection = null;
        try {
            // getCurrentSession throws a HibernateException when no session is bound to the
            // current context. The fallback then has SessionFactoryUtils open one, because
            // allowCreate is true.
            currentConnection = getHibernateTemplate().getSessionFactory().getCurrentSession().connection();
        }
        catch (HibernateException e) {
            Session session = SessionFactoryUtils.getSession(getSessionFactory(), true);
            currentConnection = session.connection();
            logger.info("No Hibernate Session bound to thread; New session has been created");
        }
        return currentConnection;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.DBMetaDataDAO#getCurrentDBMS()
     */
    @Override
    public TelviRoSupportedDBMS getCurrentDBMS() {
        if (this.currentDBMS != null) {
            return this.currentDBMS;
        }

        // The connection is examined once per DAO instance; later calls return the cached value.
        this.currentDBMS = TelviRoSupportedDBMS.getDBType(getCurrentConnection());
        return this.currentDBMS;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.DBMetaDataDAO#isPartitionPruneAvailable()
     */
    @Override
    public Boolean isPartitionPruneAvailable() {
        // Because of short-circuit evaluation, isPartitioned and its metadata query run only when
        // the configuration flag is true.
        return isUsePartitionPrune() && isPartitioned();
    }

    /**
     * Determines if partitioning was enabled in this database.
     *
     * Currently only works for Oracle.
     *
     * @return - true if the database where {@link #currentDBMS} is connected has the table holding
     *         partition information
     */
    Boolean isPartitioned() {
        if (this.isPartitioned != null) {
            return this.isPartitioned;
        }
        // Set to false before any check, so a non-Oracle database or a failed metadata read is
        // cached as not partitioned and is not checked again.
        this.isPartitioned = false;

        if (getCurrentDBMS() != TelviRoSupportedDBMS.ORACLE) {
            //currently only working on Oracle
            return this.isPartitioned;
        }

        ResultSet rs = null;
        try {
            //check for the table created for holding partition information
            rs = getCurrentConnection().getMetaData().getTables(null, null, "PARTITIONED_TABLES", null);
            if ((rs != null) && rs.next()) {
                this.isPartitioned = true;
            }
        }
        catch (SQLException ex) {
            logProxy.logError(LogMessages.DB_HAS_PRUNE_READ_ERROR, ex.getMessage());
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {
                    logger.error(ex.toString(), ex);
                }
            }
        }
        return this.isPartitioned;
    }

    /**
     * Determines if partitioning has been enabled by properties configuration
     *
     * @return - {@code true} if the application should use partitioning.
     */
    boolean isUsePartitionPrune() {
        return shouldUsePrune;
    }

    /**
     * Finds the largest high_value among the part_bounds rows for the table whose high_date is
     * strictly before the bound date.
     */
    private static final String leftHighValueQuery = "SELECT MAX(high_value) "
                                                     + " FROM part_bounds WHERE high_date < :boundDate "
                                                     + "  AND table_name = :tableName";

    /**
     * Finds the smallest high_value among the part_bounds rows for the table whose high_date is
     * strictly after the bound date.
     */
    private static final String rightHighValueQuery = "SELECT MIN(high_value) "
                                                      + " FROM part_bounds WHERE high_date > :boundDate "
                                                      + "  AND table_name = :tableName";

    /**
     * Returns -1 when there is no matching row, when MAX is null, or when a SQLException occurs;
     * the exception is logged as a warning and not thrown.
     */
    public long getMaxHighValueOlderThan(String tableName, Date boundDate) {
        long result = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = getCurrentConnection().prepareStatement(leftHighValueQuery);

            //bound date is bound as a UTC timestamp
            ps.setTimestamp(1, new Timestamp(boundDate.getTime()), (Calendar) sUTCCalendar.clone());
            // The JDBC parameters are bound by position in the order they appear in the query
            // text: the date first, then the table name.
            ps.setString(2, tableName);

            rs = ps.executeQuery();

            // An aggregate query returns one row, so the loop keeps that row's value unless it is
            // null.
            while (rs.next() ) {
                BigDecimal big = rs.getBigDecimal(1);
                if (big != null) {
                    result = big.longValue();
                }
            }
        }
        catch (SQLException ex) {
            logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, tableName, boundDate, ex.getMessage());
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        return result;
    }

    /**
     * Long.MAX_VALUE means that no later bound was found or that the query failed.
     */
    public long getMinHighValueNewerThan(String tableName, Date boundDate) {
        long result = Long.MAX_VALUE;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = getCurrentConnection().prepareStatement(rightHighValueQuery);

            ps.setTimestamp(1, new Timestamp(boundDate.getTime()), (Calendar) sUTCCalendar.clone());
            ps.setString(2, tableName);

            rs = ps.executeQuery();

            while (rs.next() ) {
                BigDecimal big = rs.getBigDecimal(1);
                if (big != null) {
                    result = big.longValue();
                }
            }
        }
        catch (SQLException ex) {
            logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, tableName, boundDate, ex.getMessage());
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        return result;
    }

    public String getTableName(Class objectClass) {
        if (tableNames.get(objectClass) != null) {
            return tableNames.get(objectClass);
        }

        // Only runs on a cache miss. A class that is not mapped, or whose metadata is not an
        // AbstractEntityPersister, gets null, which is not cached, so the lookup is repeated on
        // every call.
        ClassMetadata metadata = getHibernateTemplate().getSessionFactory().getClassMetadata(objectClass);

        if ((metadata != null) && (metadata instanceof AbstractEntityPersister)) {
            String tableName = ((AbstractEntityPersister) metadata).getTableName();
            if (tableName != null) {
                tableNames.put(objectClass, tableName);
            }
            return tableName;
        }
        else {
            return null;
        }
    }

    /**
     * For example, suppose the table's bounds are (high_date t1, high_value 1000) and (t2, 2000),
     * and boundDate falls after t2. The lookup returns 2000, so "fieldName > 2000" is added and
     * the method returns 1. When no earlier bound exists, the lookup gives -1 and nothing is
     * added.
     */
    int pruneGreaterThan(List<SearchCriterion> criteria,
            Date boundDate, String fieldName, String tableName) {
        int addedSC = 0;
        long idValue = -1;
        SearchCriterion partPrune = new BasicSearchCriterionImpl();

        partPrune.setIsCaseInsensitive(false);
        partPrune.setSearchFieldName(fieldName);
        partPrune.setOperator(SearchType.GREATER_THAN);

        idValue = getMaxHighValueOlderThan(tableName, boundDate);
        partPrune.setValue(idValue);
        // The value is set on the criterion before this check, but the criterion reaches the list
        // only if the value is positive.
        if (idValue > 0) {
            criteria.add(partPrune);
            addedSC++;
        }
        return addedSC;
    }

    /**
     * The mirror of pruneGreaterThan: it adds "fieldName < smallest later high_value" and returns
     * 1, or adds nothing and returns 0.
     */
    int pruneLessThan(List<SearchCriterion> criteria,
            Date boundDate, String fieldName, String tableName) {
        int addedSC = 0;
        long idValue = -1L;
        SearchCriterion partPrune = new BasicSearchCriterionImpl();

        partPrune.setIsCaseInsensitive(false);
        partPrune.setSearchFieldName(fieldName);
        partPrune.setOperator(SearchType.LESS_THAN);

        idValue = getMinHighValueNewerThan(tableName, boundDate);
        partPrune.setValue(idValue);
        // Only the Long.MAX_VALUE sentinel is rejected here, so zero and negative bounds are
        // added, unlike in pruneGreaterThan.
        if (idValue != Long.MAX_VALUE) {
            criteria.add(partPrune);
            addedSC++;
        }
        return addedSC;
    }

    /**
     * Sets whether or not the application should use partitioning.
     *
     * @param shouldUsePrune Whether or not the application should use partitioning.
     */
    public void setShouldUsePrune(Boolean shouldUsePrune) {
        // Together with the Oracle partition check in isPartitioned, this flag decides whether
        // isPartitionPruneAvailable returns true.
        this.shouldUsePrune = shouldUsePrune;
    }
}
