/*
 * Starts each program's main through ChildJvm in a fresh temporary folder and checks how it ends.
 * Most cases expect exit code 1, with output naming a source file and line in parentheses as a
 * stack-trace frame prints it. The system property case instead expects exit code 0 and a written
 * file.
 */
package com.mitebex.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.TelviRo;
import com.mitebex.apex.component.node.manager.NodeStopper;
import com.mitebex.apex.toolkit.scriptide.ScriptIDE;
import com.mitebex.apex.toolkit.vdevice.VDeviceMain;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.installer.ant.GetSystemProperty;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The programs' mains in a child JVM: the node stops before its start-up log at the log folder's hidden
 * property name; the node stopper in its class initialiser at the hidden class name of its join points; the
 * configuration encryption tool at UniversalTripleDES's hidden key store names; ScriptIDE at its settings'
 * string table; the VDevice simulator at a hidden property name.
 * GetSystemProperty writes the property's value to its file.
 */
public class ProgramMainsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the child's working
     * folder starts empty every time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void assertStopsAt(String fileAndLine, Class<?> main, String... args) throws Exception {
        ChildJvm run = ChildJvm.run(tmp.getRoot(), main, args);
        // run.output is the failure message, so a failed assertion shows what the child printed;
        // both exit code 1 and the frame text must match.
        assertTrue(run.output, run.exitCode == 1 && run.output.contains("(" + fileAndLine + ")"));
    }

    @Test
    public void nodeStart() throws Exception {
        assertStopsAt("StartUpLogger.java:18", TelviRo.class);
    }

    @Test
    public void nodeStop() throws Exception {
        assertStopsAt("NodeStopper.java:244", NodeStopper.class);
    }

    @Test
    public void systemProperty() throws Exception {
        File out = new File(tmp.getRoot(), "version.txt");
        // Passes the property name, "dflt" and the output path. The child runs the same java.home,
        // so its java.specification.version must equal this JVM's.
        assertEquals(0, ChildJvm.run(tmp.getRoot(), GetSystemProperty.class, "java.specification.version", "dflt", out.getPath()).exitCode);
        assertEquals(System.getProperty("java.specification.version"), new String(Files.readAllBytes(out.toPath())).trim());
    }

    @Test
    public void configurationEncryption() throws Exception {
        // newFile makes an empty input file, and the tool is given it along with a .enc path
        // beside it.
        File plain = tmp.newFile("plain.properties");
        assertStopsAt("UniversalTripleDES.java:115", UniversalTripleDES.class, "encrypt", plain.getPath(), plain.getPath() + ".enc");
    }

    @Test
    public void scriptIde() throws Exception {
        assertStopsAt("Settings.java:26", ScriptIDE.class);
    }

    @Test
    public void vDevice() throws Exception {
        assertStopsAt("VDeviceMain.java:40", VDeviceMain.class, "9001", tmp.getRoot().getPath());
    }
}
