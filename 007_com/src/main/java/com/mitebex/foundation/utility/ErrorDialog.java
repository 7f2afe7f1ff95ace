/*
 * Shows a modal error dialog for a Throwable, made of a message pane between two client labels and
 * a stack-trace pane that stays hidden until asked for. The constructor builds the panels and a
 * JOptionPane whose buttons the listeners swap between OK/Details and OK/Hide. setException fills
 * both text areas and packs the dialog, so it belongs before showing it. Each call to
 * setVisible(true) recenters the dialog, and resize refits its height after the trace pane is
 * toggled.
 */
package com.mitebex.foundation.utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

/**
 * This class is intended to be used in the event of an un-caught
 * Exception. It uses an {@link ErrorHandler}.
 *
 * @see ErrorHandler
 */
class ErrorDialog extends JDialog {

    private static final long serialVersionUID = 8406676051920707367L;

    /** The application sub-component of this error dialog. */
    private JTextPane messageArea;

    /** The application stack trace sub-component of this error dialog. */
    private JTextArea traceArea;

    /**
     * True until Details is first pressed; it lets the Details listener recenter only the first
     * time the dialog grows.
     */
    private boolean firstDetails;

    /** Layout constraints and content type, stored XOR-encoded. */
    private static final String[] MESSAGES = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    public ErrorDialog(
            final Component gui,
            final String clientSpecificTitle,
            final String clientSpecificTopMsg,
            final String clientSpecificBottomMsg) {

        // The owner frame is the one holding gui, and the true flag makes the dialog modal, so
        // setVisible(true) blocks its caller until Close hides it.
        super(JOptionPane.getFrameForComponent(gui), clientSpecificTitle, true);

        final JPanel messagePanel = new JPanel(new BorderLayout());

        final JLabel topLabel = new JLabel(clientSpecificTopMsg);
        messagePanel.add(topLabel, MESSAGES[0]);

        final JLabel bottomLabel = new JLabel(clientSpecificBottomMsg);
        messagePanel.add(bottomLabel, MESSAGES[3]);

        this.messageArea = new JTextPane();
        this.messageArea.setEditable(false);
        this.messageArea.setContentType(MESSAGES[2]);
        messagePanel.add(new JScrollPane(this.messageArea), MESSAGES[1]);

        final JPanel tracePanel = new JPanel(new BorderLayout());

        this.traceArea = new JTextArea();
        this.traceArea.setEditable(false);
        tracePanel.add(new JScrollPane(this.traceArea), MESSAGES[1]);

        final JPanel displayPanel = new JPanel(new BorderLayout());
        displayPanel.add(messagePanel, MESSAGES[0]);
        displayPanel.add(tracePanel, MESSAGES[1]);
        // The trace panel is already in the layout but starts hidden, so the first pack sizes the
        // dialog for the message alone.
        tracePanel.setVisible(false);

        final JButton closeButton = new JButton(ErrorHandler.OK);
        final JButton detailsButton = new JButton(ErrorHandler.DETAILS);
        final JButton hideButton = new JButton(ErrorHandler.HIDE);

        this.firstDetails = true;

        // The option pane starts with Close and Details, and Close is its initial value, which
        // makes it the default button.
        final JOptionPane optionPane =
                new JOptionPane(displayPanel, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]
                    { closeButton, detailsButton }, closeButton);

        // Listens for the OK button to be pressed
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Close only hides the dialog, so the same instance can be given a new exception
                // and shown again.
                setVisible(false);
            }
        });

        // Listens for the Details button to be pressed
        detailsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Showing the trace and then swapping Details for Hide keeps exactly one toggle
                // button visible; resize then grows the height to fit the trace.
                tracePanel.setVisible(true);
                optionPane.setOptions(new Object[] { closeButton, hideButton });
                resize();

                if (firstDetails) { // centered only the first time
                    centerOnScreen();
                    firstDetails = false;
                }
            }
        });

        // Listens for the Hide button to be pressed
        hideButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Hiding the trace and restoring Details undoes the Details listener, and resize
                // shrinks the height back to the message alone.
                tracePanel.setVisible(false);
                optionPane.setOptions(new Object[] { closeButton, detailsButton });
                resize();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(optionPane, MESSAGES[1]);
    }

    /**
     * The exception must be non-null, because getMessage is called on it directly.
     */
    public void setException(final Throwable exception) {

        // A null or whitespace-only message falls back to the class text, so the pane is never
        // blank; for example, a message of "  " shows something like "class
        // java.lang.NullPointerException".
        if ((exception.getMessage() == null) || (exception.getMessage().trim().length() == 0)) {

            this.messageArea.setText(exception.getClass().toString());
        }
        else {
            this.messageArea.setText(exception.getMessage());
        }

        this.traceArea.setText(ErrorHandler.getStackTrace(exception));
        // Packing here sizes the dialog to the new text before setVisible centers it.
        pack();
    }

    @Override
    public void setVisible(boolean b) {

        if (b) {
            centerOnScreen();
        }

        super.setVisible(b);
    }

    public void resize() {

        validate();
        // validate lays out the changed panels first, so the preferred height is current; the
        // width is kept, so toggling never narrows a window the user widened.
        setSize(getWidth(), this.getPreferredSize().height);
    }

    private void centerOnScreen() {

        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Dimension screenSize = toolkit.getScreenSize();

        // A 1920 by 1080 screen and a 600 by 400 dialog give a location of (660, 340).
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
    }

    /**
     * Decodes an XOR-encoded string.
     *
     * @param encoded The encoded string.
     * @return The decoded, interned string.
     */
    private static String decode(final String encoded) {

        final char[] chars = encoded.toCharArray();

        // Each char is XORed with a mask picked by its index mod 5, so the masks repeat every five
        // characters and applying the same pass again restores the input.
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

}
