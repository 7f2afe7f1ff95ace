/*
 * Runs installer custom actions against one InstallerProxy session seeded from the response file
 * and panel values; each action reads and writes variables on that same session, so later checks
 * see what earlier calls left. The field check runs twice, with all fields filled and with one
 * blanked, then the backup moves a temporary install folder, and a last action is only
 * constructed.
 */
package com.mitebex.installer.ia.action;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The InstallAnywhere custom actions as the installer host runs them: the action is created, then its
 * install(proxy) gets the installer session (the stand-in's), here holding the variables of the response file
 * common/installer.properties. That file is the node and web server install's and names none of the Integration
 * Agent panel's fields, so they are filled as the panel would. The panel's check passes filled fields and names an
 * empty web server port; the agent's backup moves an existing install folder to "folder.0"; an action built on
 * CustomCodeActionCommon stops while it is created, at its property manager's cipher (UniversalTripleDES.java:115).
 */
public class InstallAnywhereActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void actionsRunOnTheInstallerSession() throws Exception {
        // An anonymous subclass with no overrides is the session handed to every action.
        InstallerProxy session = new InstallerProxy() { };
        Properties responses = new Properties();
        try (Reader in = new FileReader("src/main/install/common/installer.properties")) {
            responses.load(in);
        }
        // Every response-file entry becomes a session variable before the panel fields are added
        // on top.
        responses.forEach((name, value) -> session.setVariable((String) name, value));

        // Name and value pairs, read two at a time by the loop below.
        String[] panel = {"USER_SERVER_HOST", "localhost", "USER_SERVER_PORT", "8888", "USER_SERVICE_HOST", "localhost",
            "USER_SERVICE_PORT", "9090", "USER_ADMIN_PORT", "9091"};
        for (int i = 0; i < panel.length; i += 2) {
            session.setVariable(panel[i], panel[i + 1]);
        }
        // With all panel fields filled, the check sets USER_VALID_FIELDS_1 to 1 and leaves
        // USER_INVALID_FIELD unset.
        new IntegAgentValidateFieldsNotNull().install(session);
        assertEquals("1", session.getVariable("USER_VALID_FIELDS_1"));
        assertNull(session.getVariable("USER_INVALID_FIELD"));
        // Blanking only the server port turns the flag to 0 and puts that field's label into
        // USER_INVALID_FIELD.
        session.setVariable("USER_SERVER_PORT", "");
        new IntegAgentValidateFieldsNotNull().install(session);
        assertEquals("0", session.getVariable("USER_VALID_FIELDS_1"));
        assertEquals("TelviRo Web Server Port", session.getVariable("USER_INVALID_FIELD"));

        File agent = tmp.newFolder("agent");
        // A file inside lets the move be checked by that file turning up in the backup folder.
        assertTrue(new File(agent, "agent.properties").createNewFile());
        session.setVariable("USER_INSTALL_DIR", agent.getPath());
        new IntegAgentBackupExistingInstall().install(session);
        // The backup path is the install path with .0 appended; the original folder is gone and
        // its file now lies in the backup.
        assertEquals(agent.getPath() + ".0", session.getVariable("USER_BACKUP_DIR"));
        assertFalse(agent.exists());
        assertTrue(new File(agent.getPath() + ".0", "agent.properties").exists());

        // Construction alone is expected to reach the cipher location; install is never called.
        assertStopsAt("UniversalTripleDES.java:115", () -> new SetDatabaseDialect());
    }
}
