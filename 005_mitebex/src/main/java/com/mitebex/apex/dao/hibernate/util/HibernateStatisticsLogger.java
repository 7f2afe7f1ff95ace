/*
 * Writes a plain-text report of Hibernate runtime statistics to a LogWriter. logStats is the only
 * entry point: it reads a fresh Statistics object from the configured SessionFactory and stores it
 * in the stats field, which the private helpers read. It then writes global counters, optionally
 * the list of all tracked queries, one section per configured entity name, and one section per
 * configured query string. Entity sections also dump and reset the matching Ehcache cache's
 * statistics. The SessionFactory, LogWriter and both name lists must be set before logStats is
 * called.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.foundation.log.LogWriter;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.hibernate.SessionFactory;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.Statistics;

public class HibernateStatisticsLogger {
    /**
     * Both formats right-align the first value in 30 columns and the second in at least 9, so
     * labels line up with their values; for example "Flushes" with 12 becomes 23 spaces,
     * "Flushes", 7 spaces, "12".
     */
    private static final String HEADER_FORMAT = "%30s%9s";
    private static final String ROW_FORMAT = "%30s%9s";

    /**
     * Replaced at the start of every logStats call, so the helpers always read the statistics
     * fetched by the current call rather than a stale object.
     */
    private Statistics stats;
    private SessionFactory sessionFactory;
    private LogWriter logWriter;
    /**
     * Each entry is looked up in Hibernate's per-query statistics; the list must be non-null when
     * logStats runs because it is iterated without a check.
     */
    private List<String> queryStrings;
    /**
     * Each name is used both for Hibernate's per-entity statistics and as the Ehcache cache name;
     * it must be non-null when logStats runs.
     */
    private List<String> entityNames;
    private boolean logQueries;

    /**
     * Writes a heading, the query string on its own indented line, then eight per-query counters,
     * each on its own line in the shared row format.
     */
    private void logQueryStats(String queryString) {
        QueryStatistics queryStats = this.getStats().getQueryStatistics(queryString);
        this.getLogWriter().write(String.format("%20s", "Query string:"));
        this.getLogWriter().write("\n");
        // Twenty blank columns, then the query right-aligned in 10; strings longer than 10
        // characters simply extend the line.
        this.getLogWriter().write(String.format("%20s%10s", "", queryString));
        this.getLogWriter().write("\n");

        this.getLogWriter().write(String.format(ROW_FORMAT, "Cache hits", queryStats.getCacheHitCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Cache misses", queryStats.getCacheMissCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Cache puts", queryStats.getCachePutCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Executions", queryStats.getExecutionCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Avg execution time", queryStats.getExecutionAvgTime()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Max execution time", queryStats.getExecutionMaxTime()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Min exection time", queryStats.getExecutionMinTime()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Execution rows", queryStats.getExecutionRowCount()));
        this.getLogWriter().write("\n");
    }

    /**
     * Writes Hibernate's five per-entity counters, then appends the raw text of the same-named
     * Ehcache cache's statistics if such a cache exists.
     */
    private void logEntityStats(String entityName) {
        EntityStatistics entityStats = this.getStats().getEntityStatistics(entityName);

        this.getLogWriter().write(String.format("%20s", "Entity:"));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format("%20s%10s", "", entityName));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Fetches", entityStats.getFetchCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Loads", entityStats.getLoadCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Inserts", entityStats.getInsertCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Updates", entityStats.getUpdateCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Deletes", entityStats.getDeleteCount()));
        this.getLogWriter().write("\n");

        // CacheManager.create returns Ehcache's singleton manager, creating it on first use, so
        // this looks the cache up in whatever caches that singleton holds.
        CacheManager singletonManager = CacheManager.create();
        Cache cache = singletonManager.getCache(entityName);
        // getCache returns null when no cache has this name, in which case the entity section
        // contains only the Hibernate counters.
        if(cache != null) {
            net.sf.ehcache.Statistics stats = cache.getStatistics();
            this.getLogWriter().write(stats.toString());
            // Clearing after writing means the next report shows Ehcache counts since this call,
            // while the Hibernate counters above keep accumulating.
            stats.clearStatistics();
            this.getLogWriter().write("\n");
        }
    }

    /**
     * Lists every query string Hibernate's statistics report, each after 30 blank columns, with no
     * per-query counters.
     */
    private void logQueries() {
        String[] queryStrings = this.getStats().getQueries();
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format("%20s", "Queires:"));
        this.getLogWriter().write("\n");
        for(String queryString : queryStrings) {
            this.getLogWriter().write(String.format(ROW_FORMAT, "", queryString));
            this.getLogWriter().write("\n");
        }
    }

    /**
     * Writes the whole report in a fixed order: global counters, optional query list, entity
     * sections, query sections, then a final blank line and a flush.
     */
    public void logStats() {
        // Must come first, because every later read, including those in the private helpers, goes
        // through getStats.
        this.setStats(this.getSessionFactory().getStatistics());
        double secondLevelCacheHitCount = this.getStats().getSecondLevelCacheHitCount();
        double secondLevelCacheMissCount = this.getStats().getSecondLevelCacheMissCount();
        // For example, 30 hits and 10 misses give 30/40 = 0.75; with no hits and no misses the
        // quotient is 0.0/0.0, which Java evaluates to NaN, and that is what the ratio row prints.
        double secondLevelCacheHitRatio = secondLevelCacheHitCount/(secondLevelCacheHitCount+secondLevelCacheMissCount);

        this.getLogWriter().write("Hibernate Statistics Log - ");
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(HEADER_FORMAT, "Statistic", "Value"));
        this.getLogWriter().write("\n");
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Connections", this.getStats().getConnectCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Flushes", this.getStats().getFlushCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Transactions", this.getStats()
                .getTransactionCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Successful transactions",
                this.getStats().getSuccessfulTransactionCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Open sessions", this.getStats().getSessionOpenCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Sessions closed", this.getStats()
                .getSessionCloseCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Query executions", this.getStats()
                .getQueryExecutionCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Max query execution time", this.getStats()
                .getQueryExecutionMaxTime()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Entity deletes", this.getStats().getEntityDeleteCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Entity fetches", this.getStats()
                .getEntityFetchCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Entity loads", this.getStats().getEntityLoadCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Entity inserts", this.getStats()
                .getEntityInsertCount()));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Entity updates", this.getStats()
                .getEntityUpdateCount()));
        this.getLogWriter().write("\n");
        // The counts were widened to double above, so %s prints them with a decimal part, such as
        // "30.0".
        this.getLogWriter().write(String.format(ROW_FORMAT, "Second level cache hits", secondLevelCacheHitCount));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Second level cache misses", secondLevelCacheMissCount));
        this.getLogWriter().write("\n");
        this.getLogWriter().write(String.format(ROW_FORMAT, "Second level cache ratio", secondLevelCacheHitRatio));
        this.getLogWriter().write("\n");

        // Controlled by the logQueries flag; entity and query sections below are written
        // regardless of it.
        if(this.isLogQueries()) {
            this.logQueries();
        }

        for(String entityName : this.getEntityNames()) {
            this.logEntityStats(entityName);
        }
        for(String queryString : this.getQueryStrings()) {
            this.logQueryStats(queryString);
        }
        this.getLogWriter().write("\n");
        // Flushing once at the end pushes the whole report to the writer's destination together.
        this.getLogWriter().flush();
    }

    /**
     * @return the logWriter
     */
    public LogWriter getLogWriter() {
        return this.logWriter;
    }

    /**
     * @param logWriter the logWriter to set
     */
    public void setLogWriter(LogWriter logWriter) {
        this.logWriter = logWriter;
    }

    /**
     * @return the stats
     */
    public Statistics getStats() {
        return this.stats;
    }

    /**
     * @param stats the stats to set
     */
    public void setStats(Statistics stats) {
        this.stats = stats;
    }

    /**
     * @return the entityNames
     */
    public List<String> getEntityNames() {
        return this.entityNames;
    }

    /**
     * @param entityNames the entityNames to set
     */
    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }

    /**
     * @return the queryStrings
     */
    public List<String> getQueryStrings() {
        return this.queryStrings;
    }

    /**
     * @param queryStrings the queryStrings to set
     */
    public void setQueryStrings(List<String> queryStrings) {
        this.queryStrings = queryStrings;
    }

    /**
     * @return the sessionFactory
     */
    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }

    /**
     * @param sessionFactory the sessionFactory to set
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * @return the logQueries
     */
    public boolean isLogQueries() {
        return this.logQueries;
    }

    /**
     * @param logQueries the logQueries to set
     */
    public void setLogQueries(boolean logQueries) {
        this.logQueries = logQueries;
    }
}
