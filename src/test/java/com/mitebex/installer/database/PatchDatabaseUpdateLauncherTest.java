/*
 * Creates the test database once, puts a patch script into a temporary working folder, runs
 * PatchDatabaseUpdateLauncher in a separate JVM with that folder, and checks from the captured
 * output where it stopped and that the script file was left alone.
 */
package com.mitebex.installer.database;

import static org.junit.Assert.assertTrue;

import com.mitebex.apex.ChildJvm;
import com.mitebex.apex.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database patch from PatchDatabaseUpdateLauncher's main (applicationContext.xml, telviRoDataSource) on
 * the shipped PostgreSQL schema: the context loads, then the patch handler's constructor sets the patch properties
 * through StringUtility, whose static initialiser stops at its hidden class name (PatchDatabaseUpdateHandler.java:83,
 * :239, StringUtility.java:72). A 4.1.x/postgresql script waiting in database_update under the working folder is
 * not run and its folder stays. (The launcher's JVM does not end afterwards: the node context it loads keeps
 * non-daemon Quartz worker and timer threads.)
 */
public class PatchDatabaseUpdateLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void schema() throws Exception {
        // Class-level setup so the schema exists before the child JVM connects.
        TestDatabase.create();
    }

    @Test
    public void stopsBeforeTheWaitingPatch() throws Exception {
        // database_update/4.1.x/postgresql is created under the temporary root, which is passed to
        // the child as its working folder.
        File scripts = tmp.newFolder("database_update", "4.1.x", "postgresql");
        // The script would create PATCH_PROBE; its file still existing afterwards is the sign it
        // was not taken.
        Files.write(new File(scripts, "0001.sql").toPath(), "CREATE TABLE PATCH_PROBE (ID INTEGER);\n".getBytes());

        // the context's Quartz workers and timer threads are no daemons: the JVM stays up after main ends
        ChildJvm run = ChildJvm.run(tmp.getRoot(), 30, Collections.<String>emptyList(), PatchDatabaseUpdateLauncher.class);

        // Both stack frames must appear; the whole output is the failure message, so a mismatch
        // shows the full run.
        assertTrue(run.output, run.output.contains("PatchDatabaseUpdateHandler.addPatchSpecificProperties(PatchDatabaseUpdateHandler.java:239)")
                && run.output.contains("(StringUtility.java:72)"));
        assertTrue(new File(scripts, "0001.sql").exists());
    }
}
