/*
 * Backs two help actions: webHelp looks up a help page on the class path and hands it to a
 * LauncherThread, and about shows one lazily built AboutDialog. The constructor checks its
 * arguments and stores the parent component. That component is the owner for the dialog and for
 * error reports from both webHelp and LauncherThread. Both string constants are built at class
 * load by passing a literal through toChars and then unscramble.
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

//##############################################################################
//
// HelpController
//
/**
 * HelpController controls the display of the webhelp and the about dialog
 * for ScriptIDE.
 * 
 */
public class HelpController {
    /**
     * Resource path looked up in webHelp; it is also the message argument when that lookup finds
     * nothing.
     */
    private static final String WEB_HELP = unscramble(toChars("")); //$NON-NLS-1$

    private Component parent;
    private AboutDialog aboutDialog;

    /**
     * Message key given to StandardExceptions when the help resource cannot be found.
     */
    private static final String KEY_NO_WEB_HELP = unscramble(toChars("")); //$NON-NLS-1$

    public static int z;

//##############################################################################

/**
 * @param ws    WorkspaceModel
 * @param dt    DesktopModel (unused)
 * @param parent
 * @throws HelpSetException (unused)
 */
public HelpController(WorkspaceModel ws, DesktopModel dt, Component parent)
        throws HelpSetException {
    // z is read into a local first and written back incremented only when Validator.z is set, so
    // each such construction raises z by one.
    int flag = z;
    Validator.nonnull(ws);
    Validator.nonnull(dt);
    Validator.nonnull(parent);

    this.parent = parent;
    if (Validator.z) {
        flag++;
        z = flag;
    }
}

//------------------------------------------------------------------------------

/**
 * Opens the web browser with the main webhelp page.
 * 
 */
public void webHelp() {
    try {
        // getSystemResource returns null when the path is not on the class path. That case becomes
        // an IOException so it reaches the same non-fatal report as launch errors.
        URL url = ClassLoader.getSystemResource(WEB_HELP);

        if (url == null) {
            throw StandardExceptions.newInstance(
                    IOException.class, KEY_NO_WEB_HELP, WEB_HELP);
        }

        // The launcher is built on the calling thread, so its construction errors are caught
        // below. Only the browser open itself runs on the new thread.
        BrowserLauncher launcher = new BrowserLauncher(null);
        Thread launcherThread = new Thread(
                new LauncherThread(this, launcher, url));

        // start returns at once, so failures after this point are reported by LauncherThread, not
        // by this catch.
        launcherThread.start();

    } catch (Exception e) {
        ErrorHandler.nonfatalInform(parent, e);
    }
}

//------------------------------------------------------------------------------

/**
 * Displays the about dialog of ScriptIDE.
 * 
 */
public void about() {
    // Created on first use and then reused, so later calls only make the same dialog visible
    // again.
    if (aboutDialog == null) {
        aboutDialog = new AboutDialog(parent);
    }

    aboutDialog.setVisible(true);
}

//------------------------------------------------------------------------------

static Component parentOf(HelpController controller) {
    return controller.parent;
}

//------------------------------------------------------------------------------

/**
 * First step of decoding an encoded string constant.
 */
private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // Only a one-character input has its character XORed with 0x41 here; longer inputs pass to
    // unscramble unchanged.
    if (chars.length == 1) {
        chars[0] ^= 0x41;
    }
    return chars;
}

/**
 * Second step of decoding an encoded string constant.
 */
private static String unscramble(char[] chars) {
    // Each character is XORed with a key chosen by its index mod 5, cycling through five fixed
    // values. The result is interned, so equal constants share one instance.
    for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
            case 0:
                key = 93;
                break;
            case 1:
                key = 23;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 23;
                break;
            default:
                key = 65;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
}

//##############################################################################

}
