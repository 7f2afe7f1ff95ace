/*
 * Copies the two shipped Spring context files into a temporary node home, runs SQLSetter in a
 * child JVM once per database, and reads the rewritten files back. The runs share those files, so
 * the Oracle run works on what the SQL Server run produced; the set helper checks exit code 0 and
 * the confirmation line each time, and a separate test runs against an empty node home.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.ChildJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQLSetter from its main (-Duse.db, -Dnode.home, -Dinstaller.home) on the node's shipped data and scheduler
 * contexts: SQL Server sets its dialect and the Quartz locking properties, Oracle removes those properties again. The
 * contexts' Spring DTD is read from the installer's empty.dtd (no network).
 */
public class SQLSetterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theChosenDatabaseSetsTheDialectAndTheQuartzProperties() throws Exception
    {
        // Built inside the same node folder that set() passes as node.home.
        Path contexts = tmp.newFolder("node", "assets", "resources", "spring", "integration").toPath();
        for (String name : new String[] { "dataApplicationContext.xml", "schUtilityContext.xml" })
            Files.copy(Paths.get("src/main/resources/resources/spring/integration", name), contexts.resolve(name));

        set("SQLServer");
        // Matching the closing quote and the opening of the end tag makes the constant the whole
        // dialect value, not just part of it.
        assertTrue(read(contexts, "dataApplicationContext.xml").contains("\"hibernate.dialect\">" + SQLSetter.SQLSERVER_DIALECT + "<"));
        assertTrue(read(contexts, "schUtilityContext.xml").contains("org.quartz.impl.jdbcjobstore.MSSQLDelegate"));

        set("oracle");
        assertTrue(read(contexts, "dataApplicationContext.xml").contains("\"hibernate.dialect\">" + SQLSetter.ORACLE_DIALECT + "<"));
        String scheduler = read(contexts, "schUtilityContext.xml");
        assertFalse(scheduler, scheduler.contains("name=\"quartzProperties\""));
        // The scheduler bean itself stays; only its properties entry is removed.
        assertTrue(scheduler, scheduler.contains("quartzPersistentScheduler"));
    }

    @Test
    public void aMissingContextFailsTheRun() throws Exception
    {
        // node.home is a new, empty node folder, so no context file exists for the setter to
        // rewrite.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), 0, Arrays.asList("-Duse.db=sqlserver",
            "-Dnode.home=" + tmp.newFolder("node"), "-Dinstaller.home=" + new File("src/main/install/installer").getAbsolutePath()),
            SQLSetter.class);
        // The run must fail with exit code 1 and its output must hold no USAGE text.
        assertTrue(run.output, run.exitCode == 1 && !run.output.contains("USAGE"));
    }

    private static String read(Path folder, String name) throws Exception
    {
        // Read as UTF-8 so the marker strings are compared as text.
        return new String(Files.readAllBytes(folder.resolve(name)), StandardCharsets.UTF_8);
    }

    private void set(String database) throws Exception
    {
        ChildJvm run = ChildJvm.run(tmp.getRoot(), 0, Arrays.asList("-Duse.db=" + database,
            "-Dnode.home=" + new File(tmp.getRoot(), "node"), "-Dinstaller.home=" + new File("src/main/install/installer").getAbsolutePath()),
            SQLSetter.class);
        // The echoed name is the argument as given, so SQLServer and oracle appear with different
        // case.
        assertTrue(run.output, run.exitCode == 0 && run.output.contains("Default database set to " + database));
    }
}
