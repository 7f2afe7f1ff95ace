package com.mitebex.apex.component;

import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

/**
 * Test support: the node's own wiring (NodeBeanFactory, PostgreSQL through -DJDBC_URL) on a database that holds
 * the mappings' tables (the session factory's SchemaUpdate) and the Quartz 1.8 job store's tables, which the
 * scheduler reads while the context loads. (Until the installer's createdb.sql and its TestDatabase helper land.)
 */
public final class NodeWiring {

    private static final String[] QUARTZ = {
        "CREATE TABLE IF NOT EXISTS QRTZ_JOB_DETAILS (JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL, DESCRIPTION VARCHAR(250), JOB_CLASS_NAME VARCHAR(250) NOT NULL, IS_DURABLE BOOL NOT NULL, IS_VOLATILE BOOL NOT NULL, IS_STATEFUL BOOL NOT NULL, REQUESTS_RECOVERY BOOL NOT NULL, JOB_DATA BYTEA, PRIMARY KEY (JOB_NAME, JOB_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_JOB_LISTENERS (JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL, JOB_LISTENER VARCHAR(200) NOT NULL, PRIMARY KEY (JOB_NAME, JOB_GROUP, JOB_LISTENER), FOREIGN KEY (JOB_NAME, JOB_GROUP) REFERENCES QRTZ_JOB_DETAILS (JOB_NAME, JOB_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_TRIGGERS (TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL, IS_VOLATILE BOOL NOT NULL, DESCRIPTION VARCHAR(250), NEXT_FIRE_TIME BIGINT, PREV_FIRE_TIME BIGINT, PRIORITY INTEGER, TRIGGER_STATE VARCHAR(16) NOT NULL, TRIGGER_TYPE VARCHAR(8) NOT NULL, START_TIME BIGINT NOT NULL, END_TIME BIGINT, CALENDAR_NAME VARCHAR(200), MISFIRE_INSTR SMALLINT, JOB_DATA BYTEA, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP), FOREIGN KEY (JOB_NAME, JOB_GROUP) REFERENCES QRTZ_JOB_DETAILS (JOB_NAME, JOB_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_SIMPLE_TRIGGERS (TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, REPEAT_COUNT BIGINT NOT NULL, REPEAT_INTERVAL BIGINT NOT NULL, TIMES_TRIGGERED BIGINT NOT NULL, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_CRON_TRIGGERS (TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, CRON_EXPRESSION VARCHAR(120) NOT NULL, TIME_ZONE_ID VARCHAR(80), PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_BLOB_TRIGGERS (TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, BLOB_DATA BYTEA, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_TRIGGER_LISTENERS (TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, TRIGGER_LISTENER VARCHAR(200) NOT NULL, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP, TRIGGER_LISTENER), FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES QRTZ_TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_CALENDARS (CALENDAR_NAME VARCHAR(200) NOT NULL, CALENDAR BYTEA NOT NULL, PRIMARY KEY (CALENDAR_NAME))",
        "CREATE TABLE IF NOT EXISTS QRTZ_PAUSED_TRIGGER_GRPS (TRIGGER_GROUP VARCHAR(200) NOT NULL, PRIMARY KEY (TRIGGER_GROUP))",
        "CREATE TABLE IF NOT EXISTS QRTZ_FIRED_TRIGGERS (ENTRY_ID VARCHAR(95) NOT NULL, TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL, IS_VOLATILE BOOL NOT NULL, INSTANCE_NAME VARCHAR(200) NOT NULL, FIRED_TIME BIGINT NOT NULL, PRIORITY INTEGER NOT NULL, STATE VARCHAR(16) NOT NULL, JOB_NAME VARCHAR(200), JOB_GROUP VARCHAR(200), IS_STATEFUL BOOL, REQUESTS_RECOVERY BOOL, PRIMARY KEY (ENTRY_ID))",
        "CREATE TABLE IF NOT EXISTS QRTZ_SCHEDULER_STATE (INSTANCE_NAME VARCHAR(200) NOT NULL, LAST_CHECKIN_TIME BIGINT NOT NULL, CHECKIN_INTERVAL BIGINT NOT NULL, PRIMARY KEY (INSTANCE_NAME))",
        "CREATE TABLE IF NOT EXISTS QRTZ_LOCKS (LOCK_NAME VARCHAR(40) NOT NULL, PRIMARY KEY (LOCK_NAME))",
        "INSERT INTO QRTZ_LOCKS SELECT l FROM (VALUES ('TRIGGER_ACCESS'), ('JOB_ACCESS'), ('CALENDAR_ACCESS'), ('STATE_ACCESS'), ('MISFIRE_ACCESS')) v(l) WHERE l NOT IN (SELECT LOCK_NAME FROM QRTZ_LOCKS)" };

    private static boolean ready;

    private NodeWiring() {
    }

    /** NodeBeanFactory's context on a database with the node's tables. */
    public static synchronized ApplicationContext context() throws Exception {
        if (!ready) {
            DataSource data = new org.springframework.jdbc.datasource.DriverManagerDataSource(setting("JDBC_URL"), setting("JDBC_USERNAME"), setting("JDBC_PASSWORD"));
            try (Connection connection = data.getConnection(); Statement statement = connection.createStatement()) {
                for (String sql : QUARTZ) {
                    statement.execute(sql);
                }
            }
            ((LocalSessionFactoryBean) NodeBeanFactory.getInstance().getApplicationContext().getBean("&sessionFactory")).updateDatabaseSchema();
            ready = true;
        }
        return NodeBeanFactory.getInstance().getApplicationContext();
    }

    /** A step that stops at a hidden string: the error it ends in (or a cause of it) passes file:line. */
    public static Throwable assertStopsAt(String fileAndLine, Callable<?> step) {
        Throwable stop = null;
        try {
            step.call();
        } catch (Throwable e) {
            stop = e;
        }
        assertNotNull("expected the stop at " + fileAndLine, stop);
        for (Throwable cause = stop; cause != null; cause = cause.getCause()) {
            for (StackTraceElement frame : cause.getStackTrace()) {
                if (fileAndLine.equals(frame.getFileName() + ":" + frame.getLineNumber())) {
                    return stop;
                }
            }
        }
        throw new AssertionError("expected the stop at " + fileAndLine, stop);
    }

    private static String setting(String key) throws Exception {
        java.util.Properties settings = new java.util.Properties();
        try (java.io.InputStream in = NodeWiring.class.getResourceAsStream("/resources/config/settings.properties")) {
            settings.load(in);
        }
        return System.getProperty(key, settings.getProperty(key));
    }
}
