package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 36: SQLSetter switches the node's data and scheduler contexts to the chosen database. The
 * contexts declare the Spring DTD, which must be replaced by the installer's empty.dtd (no network).
 */
public class SQLSetterTest
{
    private static final String DOCTYPE =
        "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String installerHome;
    private File dataContext;
    private File schedulerContext;

    @Before
    public void writeContexts() throws Exception
    {
        File packages = tmp.newFolder("installer", "common", "packages");
        Files.write(new File(packages, "empty.dtd").toPath(), new byte[0]);
        installerHome = new File(tmp.getRoot(), "installer").getPath();
        dataContext = tmp.newFile("dataApplicationContext.xml");
        write(dataContext, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + DOCTYPE
            + "<beans><bean id=\"sessionFactory\" class=\"x.SessionFactory\">"
            + "<property name=\"hibernateProperties\"><props>"
            + "<prop key=\"hibernate.show_sql\">false</prop>"
            + "<prop key=\"hibernate.dialect\">org.hibernate.dialect.Oracle9Dialect</prop>"
            + "</props></property></bean></beans>");
        schedulerContext = tmp.newFile("schUtilityContext.xml");
        write(schedulerContext, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + DOCTYPE
            + "<beans default-lazy-init=\"true\"><bean id=\"quartzPersistentScheduler\" class=\"x.Scheduler\">"
            + "<property name=\"dataSource\"><ref bean=\"telviRoDataSource\"/></property>"
            + "</bean></beans>");
    }

    @Test
    public void sqlServerSetsTheDialectAndTheQuartzLockingProperties() throws Exception
    {
        SQLSetter setter = new SQLSetter();
        setter.updateDialect("SQLServer", installerHome, dataContext.getPath());
        setter.updateUtilityContext("SQLServer", installerHome, schedulerContext.getPath());

        assertEquals(SQLSetter.SQLSERVER_DIALECT,
            new DataApplicationContextXMLReader(dataContext).dialect());
        String scheduler = read(schedulerContext);
        assertTrue(scheduler, scheduler.contains(
            "<prop key=\"org.quartz.jobStore.selectWithLockSQL\">SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?</prop>"));
        assertTrue(scheduler, scheduler.contains(
            "<prop key=\"org.quartz.jobStore.driverDelegateClass\">org.quartz.impl.jdbcjobstore.MSSQLDelegate</prop>"));
        assertTrue(scheduler, scheduler.contains("<ref bean=\"telviRoDataSource\""));
    }

    @Test
    public void oracleRemovesTheQuartzPropertiesAgain() throws Exception
    {
        SQLSetter setter = new SQLSetter();
        setter.updateUtilityContext("sqlserver", installerHome, schedulerContext.getPath());
        setter.updateDialect("oracle", installerHome, dataContext.getPath());
        setter.updateUtilityContext("oracle", installerHome, schedulerContext.getPath());

        assertEquals(SQLSetter.ORACLE_DIALECT, new DataApplicationContextXMLReader(dataContext).dialect());
        String scheduler = read(schedulerContext);
        assertFalse(scheduler, scheduler.contains("quartzProperties"));
        assertTrue(scheduler, scheduler.contains("<ref bean=\"telviRoDataSource\""));
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Reads the dialect back the way the installer does. */
    private static final class DataApplicationContextXMLReader
    {
        private final File file;

        DataApplicationContextXMLReader(File file)
        {
            this.file = file;
        }

        String dialect() throws Exception
        {
            return new com.mitebex.installer.support.xml.DataApplicationContextXML(file.getPath()).getDialect();
        }
    }
}
