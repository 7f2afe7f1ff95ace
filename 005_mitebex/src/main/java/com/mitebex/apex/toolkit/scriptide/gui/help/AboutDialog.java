/*
 * Builds a modal About box whose body is a plain JOptionPane holding a vertical stack of labels,
 * each read from a Resources lookup by key. All keys, the separator and the watched property name
 * are produced at class load or construction by XOR-decoding string literals. Both the window
 * close button and the option pane's button only hide the dialog, so one instance can be shown
 * again. Showing it resets the pane's value first, which is what lets the button close it on each
 * later showing.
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

public class AboutDialog extends JDialog {

    private static Resources resources = new Resources(new String[] { decode(""), decode("") });

    private static final String KEY_TITLE = decode("");
    private static final String KEY_APPLICATION = decode("");
    private static final String KEY_VERSION = decode("");
    private static final String KEY_BUILD = decode("");
    private static final String KEY_NOTES = decode("");

    private static final String KEY_MESSAGE = decode("");
    private static final String KEY_VERSIONNO = decode("");
    private static final String KEY_LABEL = decode("");

    /** Placed between a caption and its value in the labels. */
    private static final String SEPARATOR = decode("");

    private JOptionPane optionPane;

    /**
     * Creates a new AboutDialog.
     * 
     * @param gui the main frame
     */
    public AboutDialog(Component gui) {
        // Modal, and owned by the frame that contains gui rather than by gui itself.
        super(JOptionPane.getFrameForComponent(gui), true);

        setTitle(resources.getString(KEY_TITLE));

        optionPane = new JOptionPane(createContent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);

        setContentPane(optionPane);

        // The default close action is switched off so that closing goes through the listener
        // below, which hides the dialog instead of disposing it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                setVisible(false);
            }
        });

        final String propertyName = decodePropertyName("");
        // Hides the dialog once the watched property changes to a real choice; the reset done in
        // setVisible also fires a change, but UNINITIALIZED_VALUE is ignored here.
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals(propertyName)) {
                    if (optionPane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
                        setVisible(false);
                    }
                }
            }
        });

        // Packing first gives the dialog its final size, so the centring on gui that follows uses
        // the right bounds.
        pack();
        setLocationRelativeTo(gui);
    }

    /**
     * @see java.awt.Dialog#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Clears the last choice before showing. A property change is not fired when the old
            // and new values are equal, so without this reset a second press of the same button
            // would never reach the listener.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        }

        super.setVisible(b);
    }

    /**
     * Builds the dialog content: application name, version, build and, if
     * present, the notes message.
     * 
     * @return the content panel
     */
    private JComponent createContent() {
        // create the main holding panel
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        final JLabel header = new JLabel(resources.getString(KEY_APPLICATION));
        // Each line is a caption, then SEPARATOR, then a value looked up under a second key.
        final JLabel version = new JLabel(resources.getString(KEY_VERSION) + SEPARATOR + resources.getString(KEY_VERSIONNO));
        final JLabel buildDate = new JLabel(resources.getString(KEY_BUILD) + SEPARATOR + resources.getString(KEY_LABEL));

        panel.add(header);
        panel.add(version);
        panel.add(buildDate);

        final String message = resources.getString(KEY_MESSAGE);
        // The notes line is added only when the message lookup yields a non-null value.
        if (message != null) {
            final JLabel messageLabel = new JLabel(resources.getString(KEY_NOTES) + SEPARATOR + message);
            panel.add(messageLabel);
        }

        // return the panel
        return panel;

    }

    /**
     * Reverses the XOR encoding of the string constants of this dialog.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its index modulo 5. For example, index 7
        // gives 7 % 5 = 2, so that character uses key 123. XOR is its own inverse, so applying it
        // to an encoded character restores the plain one.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical shared instance of the decoded text.
        return new String(chars).intern();
    }

    /**
     * Reverses the XOR encoding of the property name watched on the option pane.
     */
    private static String decodePropertyName(String encoded) {
        // Uses the same index-modulo-5 scheme as decode, but with its own set of five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
