/*
 * Runs the data synchronizer in two ways on a persons configuration read from the test's
 * resources. The first test creates a staging table over plain JDBC and launches the
 * synchronizer's main in a child JVM. It checks the exit code and output, and that the staged rows
 * are left untouched. The second test transforms the same configuration in-process and builds the
 * resulting context, asserting where construction stops. The connection settings come from the
 * bundled settings file unless system properties override them.
 */
package com.mitebex.apex.datasynchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.ChildJvm;
import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.NodeWiring;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data synchronizer, on a configuration that imports the persons of company Acme from
 * staging table person_staging (persons.xml).
 */
public class DataSynchronizerImplTest
{
    /**
     * A fresh folder per test holds the written configuration and serves as the child JVM's
     * working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void schema() throws Exception
    {
        TestDatabase.create();
    }

    /**
     * From its main: the log context loads, and the first audit event (SYSTEM_START) reaches
     * AuditDAOImpl, whose static initialiser stops at its hidden strings (AuditDAOImpl.java:34, :284).
     * The run ends there, before the configuration is read: both staging rows stay unprocessed.
     */
    @Test
    public void mainStopsAtTheFirstAuditEvent() throws Exception
    {
        // Writes the resource's text to a real file, since main takes the configuration as a path.
        File config = tmp.newFile("persons.xml");
        Files.write(config.toPath(), configuration().getBytes(StandardCharsets.UTF_8));
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            // Dropped and recreated so rows from earlier runs cannot remain and the count below
            // starts from exactly two.
            s.execute("DROP TABLE IF EXISTS person_staging");
            s.execute("CREATE TABLE person_staging (external_key varchar(40), user_id varchar(40), first_name varchar(40),"
                + " last_name varchar(40), web_login_type varchar(20), ldap_domain varchar(40), telviro_action char(1),"
                + " is_externally_owned char(1), last_sync_date timestamp)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO person_staging"
                + " (external_key, user_id, first_name, last_name, telviro_action) VALUES (?, ?, ?, ?, ?)");
            for (String[] person : new String[][] { { "p1", "ann", "Ann", "Lee" }, { "p2", "bob", "Bob", "Ray" } })
            {
                // Binds external key, user id, first and last name to parameters 1 to 4.
                for (int i = 0; i < 4; i++)
                    insert.setString(i + 1, person[i]);
                // Both rows get telviro_action 'Y'; the final count checks that both still carry
                // it.
                insert.setString(5, "Y");
                insert.executeUpdate();
            }
        }

        // A separate JVM keeps the synchronizer's exit and its static initialisation out of the
        // test's own JVM.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), DataSynchronizerImpl.class, "-f", config.getPath());

        // The child's output is the failure message, so a mismatch shows what it printed.
        assertEquals(run.output, 254, run.exitCode);
        assertTrue(run.output, run.output.contains("Initialization Failed"));
        assertTrue(run.output, run.output.contains("at com.mitebex.apex.dao.hibernate.AuditDAOImpl.<clinit>"));
        // Both rows still flagged 'Y' show that the run ended before it touched the staging table.
        try (Connection c = connect(); Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT count(*) FROM person_staging WHERE telviro_action = 'Y'"))
        {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    /**
     * The configuration passes the schema and the stylesheet turns it into the synchronizer
     * context; building it goes through the node context and every company, table, row and field
     * bean up to the company's organisation lookup, where OrganizationDAOImpl's static initialiser
     * stops at its hidden strings (OrganizationDAOImpl.java:84, decoder :1668).
     */
    @Test
    public void synchronizerContextStopsAtTheOrganisationLookup() throws Exception
    {
        ConfigurationParsingService parser = new ConfigurationParsingServiceImpl();
        String definition = parser.transform(configuration());
        // The transform produced a context definition containing the synchronizer bean.
        assertTrue(definition, definition.contains("id=\"synchronizerImpl\""));
        Throwable stop = NodeWiring.assertStopsAt("OrganizationDAOImpl.java:84", () -> parser.getContext(definition));
        // The stop arrives wrapped as a bean init failure, so the message is the container's.
        assertTrue(stop.getMessage(), stop.getMessage().contains("Invocation of init method failed"));
    }

    /**
     * Reads the persons.xml resource next to this class as UTF-8 text.
     */
    private static String configuration() throws Exception
    {
        try (InputStream in = DataSynchronizerImplTest.class.getResourceAsStream("persons.xml"))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The settings' database, or the one -DJDBC_URL names. */
    private static Connection connect() throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = DataSynchronizerImplTest.class.getResourceAsStream("/resources/config/settings.properties"))
        {
            settings.load(in);
        }
        // Each of URL, user name and password takes the system property first and the settings
        // file's value only when the property is unset.
        return DriverManager.getConnection(System.getProperty("JDBC_URL", settings.getProperty("JDBC_URL")),
            System.getProperty("JDBC_USERNAME", settings.getProperty("JDBC_USERNAME")),
            System.getProperty("JDBC_PASSWORD", settings.getProperty("JDBC_PASSWORD")));
    }
}
