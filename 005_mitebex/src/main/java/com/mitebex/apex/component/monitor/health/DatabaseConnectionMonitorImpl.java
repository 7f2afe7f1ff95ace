/*
 * Probes a read-only database by opening a fresh JDBC connection from the data source's URL and
 * credentials, then reports whether reachability changed since the previous probe.
 * checkDatabaseConnection writes the shared status flag only when the result differs from it, and
 * stamps the time only on success. isConnected just reads that flag. The flag starts true, so a
 * first failing probe counts as a change.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.dao.TelviRoDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

public class DatabaseConnectionMonitorImpl extends NodeSubcomponentImpl implements DatabaseConnectionMonitor {

    private boolean lastDatabaseConnectionStatus = true;
    private Date lastDatabaseConnectionTime = new Date();
    private TelviRoDataSource telviRoDataSource;

    @Override
    public boolean checkDatabaseConnection() {
        boolean serviceStatus;
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(getTelviRoDataSource().getUrl(), getTelviRoDataSource().getUsername(), getTelviRoDataSource().getPassword());
            // Using the open connection means a failure here also lands in the catch and marks the
            // check failed.
            conn.getMetaData();
            serviceStatus = true;
            // The time is set only on success, so it holds the last successful probe, or the
            // construction time if none succeeded.
            setLastDatabaseConnectionTime(new Date());
        }
        catch (SQLException e) {
            logError(LogMessages.DATABASE_MONITOR_ERROR, e.getMessage());
            serviceStatus = false;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    // the check result does not depend on closing the probe connection
                }
            }
        }

        // Report whether the status has changed since the last check
        if (getLastDatabaseConnectionStatus() != serviceStatus) {
            // Example: flag true, probe fails, so the flag becomes false and the method returns
            // true. A second failure then returns false.
            setLastDatabaseConnectionStatus(serviceStatus);
            return true;
        }

        return false;
    }
    
    @Override
    public boolean isConnected() {
        return getLastDatabaseConnectionStatus();
    }

    public synchronized boolean getLastDatabaseConnectionStatus() {
        return this.lastDatabaseConnectionStatus;
    }

    public synchronized void setLastDatabaseConnectionStatus(boolean status) {
        this.lastDatabaseConnectionStatus = status;
    }
    
    @Override
    public Date getLastDatabaseConnectionTime() {
        return this.lastDatabaseConnectionTime;
    }

    public void setLastDatabaseConnectionTime(Date lastDatabaseConnectionTime) {
        this.lastDatabaseConnectionTime = lastDatabaseConnectionTime;
    }

    public TelviRoDataSource getTelviRoDataSource() {
        return telviRoDataSource;
    }

    public void setTelviRoDataSource(TelviRoDataSource telviRoDataSource) {
        this.telviRoDataSource = telviRoDataSource;
    }
}
