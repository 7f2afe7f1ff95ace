/*
 * JdbcTemplate that stamps its application name onto connections at two points: when it wraps a
 * connection for callback use, and before each statement runs.
 */
package com.mitebex.apex.dao.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JdbcTemplate that names every connection it uses after a command id (the PostgreSQL
 * application name), so that a running query can be found and cancelled by that id.
 */
public class CustomConnectionJdbcTemplate extends JdbcTemplate {

    private final String applicationName;

    public CustomConnectionJdbcTemplate(DataSource dataSource, String applicationName) {
        super(dataSource);
        this.applicationName = applicationName;
    }

    @Override
    protected Connection createConnectionProxy(Connection con) {
        // The name is set before delegating, so it is already on the connection that the proxy
        // wraps.
        PostgreSqlUtil.setConnectionClientInfo(con, PostgreSqlUtil.APPLICATION_NAME, applicationName);
        return super.createConnectionProxy(con);
    }

    @Override
    protected void applyStatementSettings(Statement stmt) throws SQLException {
        super.applyStatementSettings(stmt);
        // Runs for every statement, so the name is also set on connections used without the
        // connection proxy.
        PostgreSqlUtil.setConnectionClientInfo(stmt.getConnection(), PostgreSqlUtil.APPLICATION_NAME, applicationName);
    }
}
