package com.mitebex.apex.dao.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The EPIC upload tracking of the Epic datasync job against PostgreSQL (127.0.0.1:5432, database
 * test). The tables are created in a schema of their own, from the columns the DAO's SQL names.
 */
public class EpicDatasyncDAOImplTest {

    private static final String SCHEMA = "epic_datasync_dao_test";

    private BasicDataSource dataSource;
    private JdbcTemplate jdbc;
    private EpicDatasyncDAOImpl dao;

    @Before
    public void setUp() {
        dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/test?currentSchema=" + SCHEMA);
        dataSource.setUsername("postgres");
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        jdbc.execute("CREATE SCHEMA " + SCHEMA);
        jdbc.execute("CREATE SEQUENCE EPIC_UPLOADS_ID_SEQ START 100");
        jdbc.execute("CREATE TABLE epic_uploads (ID bigint PRIMARY KEY, ORG_ID bigint, FILE_NAME varchar(255),"
                + " TIME_ZONE varchar(64), STATUS varchar(32), DATA_TYPE varchar(32), SYNCHRONIZER_NAME varchar(255),"
                + " FILE_TRANSFERRED timestamp)");
        jdbc.execute("CREATE TABLE AUDIT_EVS_ALL (SYNC_NAME varchar(255), STATUS varchar(32))");
        dao = new EpicDatasyncDAOImpl();
        dao.setDataSource(dataSource);
    }

    @After
    public void tearDown() throws Exception {
        jdbc.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        dataSource.close();
    }

    @Test
    public void uploadIsRecordedTransferredAndHandedToSynchronizer() {
        dao.save("people.csv", 42L, "America/Chicago", SynchronizationJobStatus.DATA_SYNC_PROCESSING,
                EpicUploadDataType.DATA_SYNC);
        dao.updateUploadStatus("people.csv", SynchronizationJobStatus.FILE_UPLOADED);
        dao.updateSynchronizatioNameAndUploadStatus("people.csv", "peopleSync", SynchronizationJobStatus.JOB_SUCCESS);

        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM epic_uploads WHERE FILE_NAME = 'people.csv'");
        assertEquals(100L, ((Number) row.get("id")).longValue());
        assertEquals(42L, ((Number) row.get("org_id")).longValue());
        assertEquals("America/Chicago", row.get("time_zone"));
        assertEquals("DATA_SYNC", row.get("data_type"));
        assertEquals("JOB_SUCCESS", row.get("status"));
        assertEquals("peopleSync", row.get("synchronizer_name"));
        assertNotNull(row.get("file_transferred"));
    }

    @Test
    public void onlyAnUploadStampsTheTransferAndOnlyFailuresCountAsErrors() {
        dao.save("groups.csv", 7L, "UTC", SynchronizationJobStatus.FILE_UPLOADED, EpicUploadDataType.DATA_SYNC);
        dao.updateUploadStatus("groups.csv", SynchronizationJobStatus.DATA_SYNC_FAILED);
        assertNull(jdbc.queryForObject("SELECT FILE_TRANSFERRED FROM epic_uploads WHERE FILE_NAME = 'groups.csv'",
                java.sql.Timestamp.class));
        assertEquals("DATA_SYNC_FAILED",
                jdbc.queryForObject("SELECT STATUS FROM epic_uploads WHERE FILE_NAME = 'groups.csv'", String.class));

        jdbc.update("INSERT INTO AUDIT_EVS_ALL (SYNC_NAME, STATUS) VALUES (?, ?)", "groupSync", "FAILURE");
        jdbc.update("INSERT INTO AUDIT_EVS_ALL (SYNC_NAME, STATUS) VALUES (?, ?)", "groupSync", "FAILURE");
        jdbc.update("INSERT INTO AUDIT_EVS_ALL (SYNC_NAME, STATUS) VALUES (?, ?)", "deviceSync", "SUCCESS");
        Map<String, Boolean> errors = dao.hasErrors(Arrays.asList("groupSync", "deviceSync", "siteSync"));
        assertEquals(3, errors.size());
        assertTrue(errors.get("groupSync"));
        assertEquals(Boolean.FALSE, errors.get("deviceSync"));
        assertEquals(Boolean.FALSE, errors.get("siteSync"));
        assertTrue(dao.hasErrors(null).isEmpty());
    }
}
