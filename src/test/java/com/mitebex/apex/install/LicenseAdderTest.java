/*
 * Runs LicenseAdder's main in a separate JVM against a one-line licence file. From the exit code
 * and the captured output it checks that the run ends inside the licence DAO's checksum lookup
 * before any parsing message is logged. The schema is created once for the class, before the child
 * JVM starts, so the child finds the tables it queries.
 */
package com.mitebex.apex.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.ChildJvm;
import com.mitebex.apex.TestDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LicenseAdder from its main on a licence file: the install context loads, and the first
 * licence query (LicenseServiceImpl.getAllLicenses) is one of LicenseDAOImpl's hidden statements
 * (QUERY_LICENSE_IDENTIFICATION, LicenseDAOImpl.java:40). The run fails there, before the file is
 * parsed; the parsing would skip every line (blank comment marker, LicenseServiceImpl.java:634).
 */
public class LicenseAdderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void schema() throws Exception
    {
        TestDatabase.create();
    }

    @Test
    public void stopsAtTheFirstLicenceQuery() throws Exception
    {
        File licence = tmp.newFile("telviro.lic");
        Files.write(licence.toPath(), "0123456789ABCDEF0123456789ABCDEF01234567\n".getBytes(StandardCharsets.UTF_8));

        // The child runs in the temporary folder with the licence path as its only argument; its
        // output is the message of every assertion below, so a mismatch shows what the child
        // printed.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), LicenseAdder.class, licence.getPath());

        assertEquals(run.output, 255, run.exitCode);
        assertTrue(run.output, run.output.contains("at com.mitebex.apex.dao.jdbc.LicenseDAOImpl.getLicenseIdentificationChecksum"));
        assertFalse(run.output, run.output.contains("Parsing license file"));
    }
}
