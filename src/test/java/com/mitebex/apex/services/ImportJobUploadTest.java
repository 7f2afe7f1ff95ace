package com.mitebex.apex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.ImportJobDAO;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.model.location.Organization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 25 (import jobs): an uploaded user import file is stored zipped as content.txt under the
 * SAN location, in the company's folder and named after the job, and the job moves to VALIDATING.
 * The next steps stop at hidden strings: validateFormat needs an OrganizationDAO (the
 * implementation's class set-up fails on its blank hidden strings, see web.md), and addUser sets
 * the password through StringUtility.encrypt (hidden digest name).
 */
public class ImportJobUploadTest {

    private final Map<Long, ImportJob> jobs = new HashMap<Long, ImportJob>();
    private final QualifiedConfigurationParameterMap configuration = new QualifiedConfigurationParameterMap();
    private File san;
    private ImportJobServiceImpl service;

    @Before
    public void setUp() throws Exception {
        san = Files.createTempDirectory("san").toFile();
        service = new ImportJobServiceImpl();
        service.setDao(proxy(ImportJobDAO.class, (p, m, a) -> "load".equals(m.getName()) ? jobs.get(a[0]) : null));
        service.setConfigurationDAO(proxy(ConfigurationDAO.class, (p, m, a) ->
                "getGlobalConfiguration".equals(m.getName()) ? configuration : null));
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteDirectory(san);
    }

    @Test
    public void uploadsAreStoredZippedPerCompanyUnderTheSanLocation() throws Exception {
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.SAN_LOCATION);
        configuration.put(key, new QualifiedConfigurationParameter(key, san.getPath()));
        String csv = "Data Import File Format Version: 1.2\nUser,First Name,Last Name\njsmith,John,Smith\n";

        ImportJob first = job(1L, "Q3 users!");
        service.saveContent(1L, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(JobState.VALIDATING, first.getState());
        assertEquals(new File(san, "5/Q3_users_.zip").getPath(), new File(first.getFilename()).getPath());
        assertEquals(Long.valueOf(csv.length()), first.getFileSize());
        assertEquals(csv, storedContent(first));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("users.csv"));
            zip.write(csv.getBytes(StandardCharsets.UTF_8));
        }
        ImportJob second = job(2L, "Q3 users!");
        service.saveContent(2L, new ByteArrayInputStream(zipped.toByteArray()));
        assertEquals(new File(san, "5/Q3_users__1.zip").getPath(), new File(second.getFilename()).getPath());
        assertEquals(csv, storedContent(second));

        configuration.clear();
        ImportJob third = job(3L, "later");
        try {
            service.saveContent(3L, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
            fail("an upload without a SAN location is refused");
        } catch (TelviRoRuntimeException expected) {
            assertTrue(third.getFilename() == null);
        }
    }

    private ImportJob job(long id, String name) {
        Organization company = new Organization();
        company.setId(5L);
        PersonImpl creator = new PersonImpl();
        creator.setOrganization(company);
        ImportJob job = new ImportJob();
        job.setId(id);
        job.setName(name);
        job.setCreator(creator);
        jobs.put(id, job);
        return job;
    }

    private static String storedContent(ImportJob job) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(job.getFilename()).toPath()))) {
            assertEquals(ImportJobServiceImpl.ZIPPED_CONTENT_FILENAME, zip.getNextEntry().getName());
            return IOUtils.toString(zip, StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
