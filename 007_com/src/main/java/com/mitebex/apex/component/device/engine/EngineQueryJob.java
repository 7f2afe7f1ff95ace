package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.QueryJob;

import java.util.Date;

/**
 * The <code>EngineQueryJob</code> class extends the QueryJob class.
 * 
 * 
 */
public class EngineQueryJob extends QueryJob {

    private int queryPeriod;
    private Date queryExpiredDate;
    private boolean oneTimeQuery;

    /**
     * Default constructor.
     */
    public EngineQueryJob() {
        super();
    }

    /**
     * Gets the query period
     * 
     * @return query period
     */
    public int getQueryPeriod() {
        return this.queryPeriod;
    }

    /**
     * sets the query period
     * 
     * @param queryPeriod
     */
    public void setQueryPeriod(int queryPeriod) {
        this.queryPeriod = queryPeriod;
    }

    public Date getQueryExpiredDate() {
        return queryExpiredDate;
    }

    public void setQueryExpiredDate(Date expiredDate) {
        this.queryExpiredDate = expiredDate;
    }

    /**
     * Gets the One-time quey
     * 
     * @return true for One-time query or false for permanent query
     */
    public boolean isOneTimeQuery() {
        return oneTimeQuery;
    }

    /**
     * Sets the One-time query 
     * 
     * @param oneTimeQuery
     */
    public void setOneTimeQuery(boolean oneTimeQuery) {
        this.oneTimeQuery = oneTimeQuery;
    }

}
