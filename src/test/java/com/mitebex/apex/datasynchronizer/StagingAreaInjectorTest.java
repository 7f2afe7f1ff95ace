/*
 * Writes a two-company configuration in which one company has no staging area and the other names
 * a properties file that cannot be found. It then checks that the validator reports that company's
 * file as unopenable. Next it runs StagingAreaInjector with a file URL to a real, empty properties
 * file and checks that the validator accepts the injected text. The same validator instance serves
 * both checks and takes the configuration as a string, so the injector's stream is buffered into
 * one first.
 */
package com.mitebex.apex.datasynchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.datasynchronizer.configuration.ConfigurationUtil;
import com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidatorImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data synchronizer with -P: the staging properties file given on the command line is injected into every
 * company of the configuration, which then passes the staging check that process() runs; the
 * configuration as written does not.
 */
public class StagingAreaInjectorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void injectedStagingAreaPassesTheStagingCheck() throws Exception
    {
        File config = tmp.newFile("config.xml");
        Files.write(config.toPath(), ("<telviro-synchronizer>"
            + "<company name=\"Acme\" one_db=\"true\"/>"
            + "<company name=\"Beta\"><staging_area properties_file=\"no-such-staging.properties\"/></company>"
            + "</telviro-synchronizer>").getBytes(StandardCharsets.UTF_8));
        File staging = tmp.newFile("staging.properties");
        // a name with "://" is opened as a URL, anything else is looked up on the class path
        String stagingUrl = "file://" + staging.getAbsolutePath();

        ConfigurationValidatorImpl validator = new ConfigurationValidatorImpl();
        // The file is read back as UTF-8 text because checkStagingInfo takes the document itself,
        // not its path; the expected message gives the company name and the file it could not
        // open.
        assertEquals("Beta: Cannot open supplied properties file.(no-such-staging.properties)",
            validator.checkStagingInfo(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)));

        String injected = ConfigurationUtil.bufferStream(
            new StagingAreaInjector(config.getPath(), stagingUrl).inject());
        // The injected document is the assertion's failure message, so a rejection shows exactly
        // what the injector produced.
        assertNull(injected, validator.checkStagingInfo(injected));
    }
}
