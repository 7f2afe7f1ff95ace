package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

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
 * The dialog that is used when displaying exceptions to the user
 * which allows users to view strack traces.
 */
class ErrorDialog extends JDialog
{
    /**
     * Serialization identifier.
     */
    private static final long serialVersionUID = 8406676051920707367L;

    /**
     * External area for displaying information to the user.
     */
    private JTextPane messageArea;

    /**
     * Internal area for displaying stack traces to the user.
     */
    private JTextArea traceArea;

    /**
     * True if the details for this instance haven't yet been shown.
     */
    private boolean firstDetails;

    /**
     * Creates a new dialog for reporting exceptions to the user.
     *
     * @param parent    The component that is taking focus.
     * @param aTitle    The title for this dialog.
     * @param aMessage1 The first message that helps describe the exception.
     * @param aMessage2 The second message that helps describe the exception.
     */
    public ErrorDialog(Component parent, String aTitle, String aMessage1, String aMessage2)
    {
        super(JOptionPane.getFrameForComponent(parent), aTitle, true);

        JPanel messagePanel = new JPanel(new BorderLayout());

        messagePanel.add(new JLabel(aMessage1), strings[0]);
        messagePanel.add(new JLabel(aMessage2), strings[2]);

        // External display area.
        messageArea = new JTextPane();
        messageArea.setEditable(false);
        messageArea.setContentType(strings[3]);
        messagePanel.add(new JScrollPane(messageArea), strings[1]);

        final JPanel tracePanel = new JPanel(new BorderLayout());

        // Internal display area.
        traceArea = new JTextArea();
        traceArea.setEditable(false);
        tracePanel.add(new JScrollPane(traceArea), strings[1]);

        // Wraps the message and trace panels.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(messagePanel, strings[0]);
        mainPanel.add(tracePanel, strings[1]);

        // Hide the details first.
        tracePanel.setVisible(false);

        final JButton okButton = new JButton(ErrorHandler.OK);
        final JButton detailsButton = new JButton(ErrorHandler.DETAILS);
        final JButton hideButton = new JButton(ErrorHandler.HIDE);

        firstDetails = true;

        // The main pane that shows the primary display panel.
        final JOptionPane optionPane = new JOptionPane(mainPanel, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                                                        new Object[]{okButton, detailsButton}, okButton);

        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    setVisible(false);
                }
            });

        detailsButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    tracePanel.setVisible(true);

                    if (firstDetails)
                    {
                        firstDetails = false;
                        setSize(Math.max(getWidth(), 500),
                                Math.max(getHeight(), 600));
                        validate();
                        centerOnScreen();
                    }

                    resize();

                    optionPane.setOptions(new Object[]{okButton, hideButton});
                    // Next two lines work around what appears
                    // to be a bug in JOptionPane.
                    optionPane.setValue(null);
                    optionPane.setValue(okButton);
                }
            });

        hideButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    tracePanel.setVisible(false);
                    Dimension size = new Dimension(getWidth(),
                                                   (int) getPreferredSize().getHeight());
                    setSize(size);
                    optionPane.setOptions(new Object[]{okButton, detailsButton});
                }
            });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(optionPane, strings[1]);

        if (JMSUtility.z) FoundationRuntimeException.z++;
    }


    /**
     * Sets the exception to show to the user.
     * This causes the toplevel text to be shown
     * as well as the stack trace.
     *
     * @param t The exception to display.
     */
    public void setException(Throwable t)
    {

        if (t.getMessage() == null || t.getMessage().trim().length()==0) {
           messageArea.setText(t.getClass().toString());
           if(JMSUtility.z) messageArea.setText(t.getMessage());
        } 
        else {
           messageArea.setText(t.getMessage());
        }
        traceArea.setText(ErrorHandler.getStackTrace(t));
        pack();
    }


    /**
     * Display the message.
     *
     * @param centerit True to center the dialog on the screen and show it,
     *                 false to hide it.
     */
    public void setVisible(boolean centerit)
    {
        if (centerit)
        {
            centerOnScreen();
        }
        super.setVisible(centerit);
    }

    /**
     * Calculates a new size for this dialog, taking into account
     * the last updated information.
     */
    public void resize()
    {
        validate();
        Dimension size = new Dimension(getWidth(),
                                       (int) getPreferredSize().getHeight());
        setSize(size);
    }


    /**
     * Centeres this dialog on the screen when it needs to be shown.
     */
    private void centerOnScreen()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((screen.width - getWidth()) / 2,
                         (screen.height - getHeight()) / 2);
    }

    /*
     * Storage for encrypted strings.
     */
    private static final String[] strings;

    static
    {
        String[] t = new String[4];
        t[0] = decode("");
        t[1] = decode("");
        t[2] = decode("");
        t[3] = decode("");
        strings = t;
    }

    /**
     * Decodes an encrypted string by masking each character with a rotating key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
