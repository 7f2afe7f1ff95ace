package com.mitebex.installer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.TelviRoDataSource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The patch run the node starts with (NodeManager.start: new PatchDatabaseUpdateHandler(telviRoDataSource),
 * updateDatabase) on the shipped PostgreSQL schema: with no database_update folder it completes and
 * changes nothing; with a 4.1.x/postgresql script waiting it takes the PATCH_UPDATE_MUTEX lock, runs the
 * script, then its finalize.sql, and removes the folder.
 */
public class PatchDatabaseUpdateHandlerTest {

    private File base;
    private TelviRoDataSource dataSource;

    @Before
    public void setUp() throws Exception {
        TestDatabase.create();
        dataSource = (TelviRoDataSource) NodeBeanFactory.getInstance().getBean("telviRoDataSource");
        base = Files.createTempDirectory("patch").toFile();
        System.setProperty("patch.db.update.base.dir", base.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("patch.db.update.base.dir");
        base.delete();
    }

    @Test
    public void anUpToDateDatabaseIsLeftAsItIs() throws Exception {
        new PatchDatabaseUpdateHandler(dataSource).updateDatabase(); // stopped at DatabaseReader.java:177 before
        assertEquals(0, count("information_schema.tables WHERE table_name = 'patch_probe'"));
    }

    @Test
    public void aWaitingPatchIsRunAndRemoved() throws Exception {
        File scripts = new File(base, "database_update/4.1.x/postgresql");
        scripts.mkdirs();
        Files.write(new File(scripts, "0001.sql").toPath(), "CREATE TABLE PATCH_PROBE (ID INTEGER);\n".getBytes());
        Files.write(new File(scripts, "finalize.sql").toPath(), "INSERT INTO PATCH_PROBE (ID) VALUES (1);\n".getBytes());

        new PatchDatabaseUpdateHandler(dataSource).updateDatabase();

        assertFalse(new File(base, "database_update").exists());
        assertEquals(1, count("PATCH_PROBE"));
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("DROP TABLE PATCH_PROBE");
        }
    }

    private int count(String from) throws Exception {
        try (Connection connection = dataSource.getConnection();
                ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + from)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
