/*
 * Resets the test database at most once per JVM. A static flag read under the class lock makes
 * repeat calls return at once. The flag is set only after every statement succeeds, so a failed
 * reset is retried on the next call.
 */
package com.mitebex.apex;

import com.mitebex.installer.support.jdbc.SQLPackage;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * The tests' database: once per JVM, the public schema of the settings' database (JDBC_* of
 * resources/config/settings.properties, a -D system property of the same name wins, as in the
 * application context) is dropped and made again from the shipped postgresql/createdb.sql, split
 * into statements by the installer's own SQLPackage; the schema summary that createdb.sql also makes
 * is dropped with it.
 */
public final class TestDatabase {

    private static boolean created;

    private TestDatabase() {
    }

    public static synchronized void create() throws Exception {
        if (created) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = TestDatabase.class.getResourceAsStream("/resources/config/settings.properties")) {
            settings.load(in);
        }
        try (Connection connection = DriverManager.getConnection(setting(settings, "JDBC_URL"),
                setting(settings, "JDBC_USERNAME"), setting(settings, "JDBC_PASSWORD"));
                Statement statement = connection.createStatement()) {
            // CASCADE removes every object in public, and the schema is then recreated empty for
            // createdb.sql to fill.
            statement.execute("DROP SCHEMA IF EXISTS public CASCADE");
            statement.execute("DROP SCHEMA IF EXISTS summary CASCADE");
            statement.execute("CREATE SCHEMA public");
            SQLPackage createdb = new SQLPackage("src/main/install/installer/common/jdbc/sql/postgresql", "createdb.sql",
                    "admin", "sql", false, null);
            // Statements run in file order on one connection, so later ones can use tables that
            // earlier ones made; if one fails midway, created stays false.
            for (int i = 0; i < createdb.getStatementCount(); i++) {
                statement.execute(createdb.getStatement(i).getStatement());
            }
        }
        created = true;
    }

    private static String setting(Properties settings, String key) {
        // The file's value is used only when no system property of that name exists; with neither,
        // null goes to DriverManager.
        return System.getProperty(key, settings.getProperty(key));
    }
}
