/*
 * Opens a help URL in the system browser on its own thread, so a slow browser launch does not
 * block the caller. Any exception is reported non-fatally against the controller's parent
 * component.
 */
package com.mitebex.apex.toolkit.scriptide.gui.help;

import com.mitebex.foundation.utility.ErrorHandler;

import edu.stanford.ejalbert.BrowserLauncher;

import java.net.URL;

final class LauncherThread implements Runnable {
    private final HelpController controller;
    private final BrowserLauncher launcher;
    private final URL url;

    LauncherThread(HelpController controller, BrowserLauncher launcher, URL url) {
        this.controller = controller;
        this.launcher = launcher;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            launcher.openURLinBrowser(url.toString());
        } catch (Exception e) {
            // The parent is read through HelpController.parentOf at the moment of failure.
            ErrorHandler.nonfatalInform(HelpController.parentOf(controller), e);
        }
    }
}
