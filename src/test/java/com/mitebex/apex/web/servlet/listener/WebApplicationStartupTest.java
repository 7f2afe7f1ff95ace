package com.mitebex.apex.web.servlet.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.web.logging.Log4jContextClassLoaderSelector;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Job 20: the web application's start-up listeners. The log4j listener installs the repository
 * selector named by the log4jSelector init parameter (one logger repository per web application
 * class loader) unless an earlier application already did; the patch listener reads the
 * telviRoDataSource of the root context and, with no database_update folder waiting, leaves the
 * database alone and releases its connection.
 */
public class WebApplicationStartupTest {

    private static final String SELECTOR_PROPERTY = "telviro.log4j.repository.selector";
    private Object savedGuard;
    private Object savedSelector;
    private String savedPatchDir;
    private File patchBase;

    @Before
    public void saveGlobalState() throws Exception {
        savedGuard = logManagerField("guard").get(null);
        savedSelector = logManagerField("repositorySelector").get(null);
        savedPatchDir = System.getProperty("patch.db.update.base.dir");
        patchBase = Files.createTempDirectory("webapp").toFile();
        System.setProperty("patch.db.update.base.dir", patchBase.getPath());
    }

    @After
    public void restoreGlobalState() throws Exception {
        logManagerField("guard").set(null, savedGuard);
        logManagerField("repositorySelector").set(null, savedSelector);
        System.clearProperty(SELECTOR_PROPERTY);
        if (savedPatchDir == null) {
            System.clearProperty("patch.db.update.base.dir");
        } else {
            System.setProperty("patch.db.update.base.dir", savedPatchDir);
        }
        patchBase.delete();
    }

    @Test
    public void startUpInstallsTheLoggingSelectorOnceAndLeavesAnUnpatchedDatabaseAlone() throws Exception {
        List<String> logA = new ArrayList<String>();
        new Log4jConfigurationContextListener().contextInitialized(event(logA, null));

        assertEquals("Log4jContextClassLoaderSelector", System.getProperty(SELECTOR_PROPERTY));
        LoggerRepository ownRepository = LogManager.getLoggerRepository();
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader otherWebApp = new URLClassLoader(new URL[0], original)) {
            Thread.currentThread().setContextClassLoader(otherWebApp);
            assertNotSame(ownRepository, LogManager.getLoggerRepository());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
        assertSame(ownRepository, LogManager.getLoggerRepository());
        assertFalse(logA.contains("Logging initialization failed."));

        List<String> logB = new ArrayList<String>();
        new Log4jConfigurationContextListener().contextInitialized(event(logB, null));
        assertTrue(logB.contains("Preferred selector already supplied."));

        List<String> connectionCalls = new ArrayList<String>();
        new PatchDatabaseUpdateContextListener().contextInitialized(event(new ArrayList<String>(),
                oracleDataSource(connectionCalls)));
        assertTrue(connectionCalls.contains("close"));
        assertFalse(connectionCalls.contains("createStatement"));
    }

    private static ServletContextEvent event(List<String> log, TelviRoDataSource dataSource) {
        StaticApplicationContext root = new StaticApplicationContext();
        if (dataSource != null) {
            root.getBeanFactory().registerSingleton("telviRoDataSource", dataSource);
        }
        Map<String, String> initParameters = new HashMap<String, String>();
        initParameters.put("log4jSelector", Log4jContextClassLoaderSelector.class.getName());
        initParameters.put("log4jExposeWebAppRoot", "false");
        ServletContext context = proxy(ServletContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getInitParameter":
                    return initParameters.get(a[0]);
                case "getAttribute":
                    return WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? root : null;
                case "log":
                    log.add((String) a[0]);
                    return null;
                default:
                    return null;
            }
        });
        return new ServletContextEvent(context);
    }

    /** The data source of an Oracle installation; no connection is made to a server. */
    private static TelviRoDataSource oracleDataSource(List<String> connectionCalls) throws Exception {
        DatabaseMetaData metaData = proxy(DatabaseMetaData.class, (p, m, a) ->
                "getDatabaseProductName".equals(m.getName()) ? "Oracle" : null);
        Connection connection = proxy(Connection.class, (p, m, a) -> {
            connectionCalls.add(m.getName());
            return "getMetaData".equals(m.getName()) ? metaData : null;
        });
        ComboPooledDataSource settings = new ComboPooledDataSource();
        settings.setJdbcUrl("jdbc:oracle:thin:@localhost:1521:TELVIRO");
        settings.setUser("telviro");
        settings.setPassword("telviro");
        TelviRoDataSource dataSource = new TelviRoDataSource() {
            @Override
            public Connection getConnection() {
                return connection;
            }
        };
        dataSource.setComboPooledDataSource(settings);
        return dataSource;
    }

    private static Field logManagerField(String name) throws Exception {
        Field field = LogManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
