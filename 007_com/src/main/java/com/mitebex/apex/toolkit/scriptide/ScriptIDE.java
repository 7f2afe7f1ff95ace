package com.mitebex.apex.toolkit.scriptide;

import com.mitebex.apex.toolkit.scriptide.gui.MainFrame;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ScriptIDE {

    /**
     * Main entry point.
     *
     * @param args arguments passed into the program.
     *
     * @throws java.lang.Exception exception; thrown from any operation within the program's runtime.
     */
    public static void main(String[] args) throws Exception {
        final int flag = Settings.flag;
        // register the custom event queue...
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new ScriptEventQueue());
        // set global exception handler...
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            /**
             * {@inheritDoc}
             */
            public void uncaughtException(Thread thread,
                                          Throwable thrown) {
                ErrorHandler.fatal(null, thrown);
            }
        });
        // disable Swing window decorations...
        JFrame.setDefaultLookAndFeelDecorated(false);
        // ...create the main application frame...
        final MainFrame frame = new MainFrame();
        // exit the application when the frame is closed...
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // set the size of the frame to the configured frame size...
        frame.setSize(Settings.getFrameSize());
        // set the frame to visible...
        frame.setVisible(true);
        if (flag != 0) {
            Validator.flag = !Validator.flag;
        }
    }
}
