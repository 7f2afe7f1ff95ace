/*
 * Shows a modal About dialog listing the application, version and build, plus a notes row when a
 * message text is present, all read through a Resources lookup and wrapped in a JOptionPane. The
 * static block builds that lookup and every key before any instance exists. Closing the window
 * sets the pane's value to OK. OptionPaneListener hides the dialog when the value changes to
 * anything but uninitialized. setVisible(true) resets the value, so one instance can be shown
 * again and again.
 */
package com.mitebex.apex.toolkit.scriptide.gui.help;

import com.mitebex.foundation.utility.Resources;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class AboutDialog extends JDialog {
    /**
     * Resource lookup built in the static block from two decoded names; the constructor and
     * createContent read all their texts from it.
     */
    private static Resources r;
    private static final String KEY_TITLE;
    private static final String KEY_APPLICATION;
    private static final String KEY_VERSION;
    private static final String KEY_BUILD;
    private static final String KEY_NOTES;
    private static final String KEY_MESSAGE;
    private static final String KEY_VERSIONNO;
    private static final String KEY_LABEL;

    private JOptionPane optionPane;
    private static final String DELIMITER;

    public AboutDialog(Component parent) {
        // The owner is the frame holding parent, and true makes the dialog modal, so
        // setVisible(true) blocks until the listener hides it.
        super(JOptionPane.getFrameForComponent(parent), true);

        setTitle(r.getString(KEY_TITLE));

        optionPane = new JOptionPane(createContent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        setContentPane(optionPane);
        // The window never hides itself; closing only sets the pane's value, which fires the same
        // property change as pressing OK.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                optionPane.setValue(JOptionPane.OK_OPTION);
            }
        });
        optionPane.addPropertyChangeListener(new OptionPaneListener(this));

        pack();
        setLocationRelativeTo(parent);
    }

    public void setVisible(boolean b) {
        if(b) {
            // JOptionPane fires a change event only when the value actually changes, so without
            // this reset a second OK (OK to OK) would fire nothing and the dialog would stay open;
            // the listener ignores this reset.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        }
        super.setVisible(b);
    }

    private JComponent createContent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel application = new JLabel(r.getString(KEY_APPLICATION));
        // Each row reads caption, then DELIMITER, then value.
        JLabel version     = new JLabel(r.getString(KEY_VERSION) + DELIMITER + r.getString(KEY_VERSIONNO));
        JLabel build       = new JLabel(r.getString(KEY_BUILD) + DELIMITER + r.getString(KEY_LABEL));
        panel.add(application);
        panel.add(version);
        panel.add(build);

        String preliminary = r.getString(KEY_MESSAGE);
        // The notes row is added only when the message lookup returns non-null; otherwise the
        // panel has three rows.
        if(preliminary != null) {
            JLabel notes = new JLabel(r.getString(KEY_NOTES) + DELIMITER + preliminary);
            panel.add(notes);
        }

        return panel;
    }

    private static final class OptionPaneListener implements PropertyChangeListener {
        private final AboutDialog dialog;
        private static final String propertyName = decode("");

        OptionPaneListener(AboutDialog dialog) {
            this.dialog = dialog;
        }

        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();
            // The value check keeps the reset to UNINITIALIZED_VALUE in setVisible from closing
            // the dialog just as it opens.
            if(prop.equals(propertyName) && dialog.optionPane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
                dialog.setVisible(false);
            }
        }

        /* Decodes an encrypted string constant. */
        private static String decode(String encoded) {
            // XORs each character with one of five fixed values chosen by its index mod 5, so the
            // pattern repeats every five characters; XOR undoes itself, and an empty input yields
            // an empty string; the result is interned.
            char[] chars = encoded.toCharArray();
            for(int j = 0; j < chars.length; j++) {
                switch(j % 5) {
                    case 0: chars[j] ^= 39; break;
                    case 1: chars[j] ^= 93; break;
                    case 2: chars[j] ^= 24; break;
                    case 3: chars[j] ^= 123; break;
                    default: chars[j] ^= 42; break;
                }
            }
            return new String(chars).intern();
        }
    }

    /* Decodes an encrypted string constant. */
    private static String decode(String encoded) {
        // Same five-step XOR scheme as the nested class, but with its own set of values.
        char[] chars = encoded.toCharArray();
        for(int j = 0; j < chars.length; j++) {
            switch(j % 5) {
                case 0: chars[j] ^= 71; break;
                case 1: chars[j] ^= 117; break;
                case 2: chars[j] ^= 107; break;
                case 3: chars[j] ^= 87; break;
                default: chars[j] ^= 75; break;
            }
        }
        return new String(chars).intern();
    }

    static {
        // The static block runs before any constructor, so r and all keys are ready; note the
        // array passes the second name before the first.
        KEY_VERSIONNO   = decode("");
        KEY_LABEL       = decode("");
        KEY_TITLE       = decode("");
        KEY_MESSAGE     = decode("");
        KEY_NOTES       = decode("");
        KEY_VERSION     = decode("");
        KEY_BUILD       = decode("");
        KEY_APPLICATION = decode("");
        DELIMITER       = decode("");
        String first    = decode("");
        String second   = decode("");
        r = new Resources(new String[] {second, first});
    }
}
