/*
 * Opens help for the IDE against a parent component. webHelp finds a help resource on the system
 * classpath and opens it in a browser on a new thread. about lazily builds one AboutDialog and
 * reuses it. Failures on either the calling or the worker thread go to ErrorHandler.nonfatalInform
 * with the parent.
 */
package com.mitebex.apex.toolkit.scriptide.gui.help;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.help.HelpSetException;

public class HelpController {
    /**
     * Used both as the About dialog's parent and as the anchor for error messages, including those
     * raised on the browser thread.
     */
    private Component parent;

    /**
     * Null until the first about() call, then reused.
     */
    private AboutDialog aboutDialog;

    private static final String KEY_NO_WEB_HELP;
    private static final String WEB_HELP;

    /*###
        Creates a help controller for the given parent component.
     */
    public HelpController(WorkspaceModel workspace, DesktopModel desktop, Component parent) throws HelpSetException {
        Validator.nonnull(workspace);
        Validator.nonnull(desktop);
        Validator.nonnull(parent);

        this.parent = parent;
    }

    /*###
        Creates a help controller for showing help to the given parent component.
     */
    public HelpController(Component parent) {
        Validator.nonnull(parent);

        this.parent = parent;
    }

    /*###
        Bring up a browser to the online help.
     */
    public void webHelp() {
        try {
            // A null result means the resource is not on the system classpath.
            URL url = ClassLoader.getSystemResource(WEB_HELP);
            if(url == null) {
                // The thrown IOException, built from the message key and resource name, is caught
                // just below and reported nonfatally.
                throw StandardExceptions.newInstance(IOException.class, KEY_NO_WEB_HELP, WEB_HELP);
            } else {
                BrowserLauncher launcher = new BrowserLauncher(null);
                // Launching on a separate thread keeps the caller from waiting on the browser;
                // errors there are handled by WebHelpTask, since this catch cannot see them.
                new Thread(new WebHelpTask(this, launcher, url)).start();
            }   
        } catch(Exception e) {
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /*###
        Bring up a browser to the online help on setting up users, for the errors a user's
        login or permissions cause.
     */
    public void openUserSetupHelp() {
        // Opens the same general web help; there is no separate setup page.
        webHelp();
    }

    /*###
        Brings up the about dialog.
     */
    public void about() {
        if(aboutDialog == null) {
            aboutDialog = new AboutDialog(parent);
        }

        // Modal, so this call returns only after the dialog is hidden.
        aboutDialog.setVisible(true);
    }

    private static final class WebHelpTask implements Runnable {
        private final HelpController controller;
        private final BrowserLauncher launcher;
        private final URL url;

        WebHelpTask(HelpController controller, BrowserLauncher launcher, URL url) {
            this.controller = controller;
            this.launcher = launcher;
            this.url = url;
        }

        public void run() {
            try {
                // Launch failures are reported from this worker thread using the controller's
                // parent.
                launcher.openURLinBrowser(url.toString());
            } catch(Exception e) {
                ErrorHandler.nonfatalInform(controller.parent, e);
            }
        }
    }

    /* Decodes an encrypted string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input gets an extra XOR before the loop, which then still applies its
        // index-0 value to that character.
        if(chars.length == 1) {
            chars[0] ^= 0x69;
        }
        for(int j = 0; j < chars.length; j++) {
            switch(j % 5) {
                case 0: chars[j] ^= 102; break;
                case 1: chars[j] ^= 68; break;
                case 2: chars[j] ^= 120; break;
                case 3: chars[j] ^= 55; break;
                default: chars[j] ^= 105; break;
            }
        }
        return new String(chars).intern();
    }

    static {
        // Both constants are set at class load, before webHelp can use them.
        WEB_HELP = decode("");
        KEY_NO_WEB_HELP = decode("");
    }
}
