package com.mitebex.installer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mitebex.apex.ChildJvm;
import com.mitebex.apex.component.NodeWiring;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 36, the database patch from PatchDatabaseUpdateLauncher's main (applicationContext.xml, telviRoDataSource) on
 * the shipped PostgreSQL schema: a 4.1.x/postgresql script waiting in database_update under its working folder is
 * run under the PATCH_UPDATE_MUTEX lock, then its finalize.sql, and the folder is removed. (The launcher's JVM does
 * not end afterwards: the node context it loads keeps non-daemon Quartz worker and timer threads.)
 */
public class PatchDatabaseUpdateLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWaitingPatchIsRunAndRemoved() throws Exception {
        JdbcTemplate db = new JdbcTemplate((DataSource) NodeWiring.context().getBean("telviRoDataSource"));
        File scripts = tmp.newFolder("database_update", "4.1.x", "postgresql");
        Files.write(new File(scripts, "0001.sql").toPath(), "CREATE TABLE PATCH_PROBE (ID INTEGER);\n".getBytes());
        Files.write(new File(scripts, "finalize.sql").toPath(), "INSERT INTO PATCH_PROBE (ID) VALUES (1);\n".getBytes());

        // the context's Quartz workers and timer threads are no daemons: the JVM stays up after main returns
        ChildJvm run = ChildJvm.run(tmp.getRoot(), 30, Collections.<String>emptyList(), PatchDatabaseUpdateLauncher.class);

        assertFalse(run.output, run.output.contains("Exception"));
        assertFalse(new File(tmp.getRoot(), "database_update").exists());
        assertEquals(Integer.valueOf(1), db.queryForObject("SELECT count(*) FROM PATCH_PROBE", Integer.class));
        db.execute("DROP TABLE PATCH_PROBE");
    }
}
