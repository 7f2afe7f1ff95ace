package com.mitebex.apex.toolkit.scriptide.gui.findreplace;

import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor.EditorResult;
import com.mitebex.apex.toolkit.scriptide.gui.findreplace.FindReplaceAction.FindReplaceActionCommand;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.foundation.utility.Resources;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Dialog for searching for and replacing text strings within
 *  a <code>ScriptEditor</code> text component.
 */
public class FindReplaceDialog extends JDialog {

    /** UID created for this version of the class. */
    private static final long serialVersionUID = 3906084555348784948L;

    /** Encoded string constants used by this dialog. */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("") };

    /** The Localization Resources instance for this class. */
    private static Resources resources = new Resources(new String[] {
            STRINGS[21] });

    /** Reference to the FindReplaceController. */
    private FindReplaceController frCtrl;

    /** Combo Box for "Find What". */
    private JComboBox findCombo;
    /** Combo Box for "Replace With". */
    private JComboBox replaceCombo;
    /** Label for Messages */
    private JLabel messageLabel;

    /** Find Next Action Button */
    private JButton findButton;
    /** Replace Action Button */
    private JButton replaceButton;
    /** Replace Find Action Button */
    private JButton replaceFindButton;
    /** Replace All Action Button */
    private JButton replaceAllButton;

    /** Flag indicating if searching forward (down). */
    private boolean isSearchForward = true;
    /** Flag indicating if case-sensitive is set. */
    private boolean isCaseSensitive = false;
    /** Flag indicating if the search wraps when the end/beginning of the
        document is reached. */
    private boolean isWrapSearch = false;

    /** String of the last search string. Keeps track of search strings
        because (direction, case-sensitive, wrap search) can change and affect
        search results even if the search text is the same. */
    private String previousSearch = "";

    /** Action Listener for Text fields. */
    private ActionListener findTextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Clear messages when the user has changed the search text.
            clearMessage();
            clearPreviousSearch();

            replaceAllButton.setEnabled(getFindString().length() > 0);
        }
    };

    /** Action Listener for buttons. */
    private ActionListener buttonListener = new ButtonListener(this);

    /**
     * Implementation of an <code>ActionListener</code> handling the
     *  action buttons of the dialog.
     */
    private static final class ButtonListener implements ActionListener {

        /** Encoded message keys used by this listener. */
        private static final String[] MESSAGES = {
                decodeMessage(""), decodeMessage("") };

        final FindReplaceDialog dialog;

        ButtonListener(final FindReplaceDialog fd) {
            dialog = fd;
        }

        public void actionPerformed(final ActionEvent e) {

            // Clear messages when the user has clicked a button.
            dialog.clearMessage();

            // Close button clicked.
            final String actionCommand = e.getActionCommand();
            if (actionCommand.equals(ButtonAction.CLOSE.toString())) {
                dialog.closeDialog();
                return;
            }

            // Validate the string
            if (!dialog.validateSearchString()) {
                return;
            }
            dialog.updateFindReplaceHistories();

            // Find button clicked.
            if (actionCommand.equals(ButtonAction.FIND.toString())) {
                final FindReplaceAction fra = dialog.createFindReplaceAction(
                        FindReplaceActionCommand.FIND);
                dialog.frCtrl.setActionCommand(fra);

                // If the find operation found a match, enable the replace
                //  buttons only when the match is selected. Otherwise,
                //  report the result.
                if (fra.getResult() == EditorResult.OK) {
                    dialog.setReplaceButtonsEnabled(
                            dialog.isFindStringSelected());
                } else {
                    dialog.showEditorMessage(fra.getResult(), false);
                }

                // Update previous search string.
                dialog.updatePreviousSearch();
                return;
            }

            // Replace button clicked.
            if (actionCommand.equals(ButtonAction.REPLACE.toString())) {
               final FindReplaceAction fra = dialog.createFindReplaceAction(
                        FindReplaceActionCommand.REPLACE);
                dialog.frCtrl.setActionCommand(fra);
                dialog.showEditorMessage(fra.getResult(), true);
                return;
            }

            // Replace Find button clicked.
            if (actionCommand.equals(ButtonAction.REPLACE_FIND.toString())) {
                final FindReplaceAction fra = dialog.createFindReplaceAction(
                        FindReplaceActionCommand.REPLACE_FIND);
                dialog.frCtrl.setActionCommand(fra);
                dialog.showEditorMessage(fra.getResult(), true);

                // Update previous search string.
                dialog.updatePreviousSearch();
                return;
            }

            // Replace All button clicked.
            if (actionCommand.equals(ButtonAction.REPLACE_ALL.toString())) {
                final FindReplaceAction fra = dialog.createFindReplaceAction(
                        FindReplaceActionCommand.REPLACE_ALL);
                dialog.frCtrl.setActionCommand(fra);
                if (fra.getResultCount() == 0) {
                    dialog.showMessage(MESSAGES[1], true);
                    return;
                }
                dialog.showMessage(MESSAGES[0], false,
                        fra.getResultCount());
                return;
            }

        } // END: actionPerformed method

        /**
         * Decodes an encoded message key.
         *
         * @param encoded the encoded text
         * @return the decoded text
         */
        private static String decodeMessage(final String encoded) {
            final char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 103;
                    break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            return new String(chars).intern();
        }

    } // END: ButtonListener class


    /**
     * Creates a new <code>FindReplaceDialog</code> with the
     * specified Find What and Replace With string. When the dialog
     * is created it is immediately shown on the screen.
     *
     * @param ctrl the {@link FindReplaceController} this dialog is
     *          associated with.
     * @param src the <code>Component</code> used to locate the
     *          <code>Frame</code> the dialog is separate from.
     */
    public FindReplaceDialog(final FindReplaceController ctrl,
            final Component src) {

        super(JOptionPane.getFrameForComponent(src), false);

        frCtrl = ctrl;

        // Set layout of main panel and add components.
        final GridBagLayout mainGridBagLayout = new GridBagLayout();
        final JPanel mainPanel = new JPanel(mainGridBagLayout);
        GridBagConstraints mainGBC = createDefaultConstraints();

        mainGBC.insets = new Insets(0, 0, 5, 10);
        final JLabel findLabel = new JLabel(Localization.getLabel(STRINGS[17]));
        mainGridBagLayout.setConstraints(findLabel, mainGBC);
        mainPanel.add(findLabel);
        mainGBC.gridy = 1;
        final JLabel replaceLabel
            = new JLabel(Localization.getLabel(STRINGS[19]));
        mainGridBagLayout.setConstraints(replaceLabel, mainGBC);
        mainPanel.add(replaceLabel);
        mainGBC.gridx = 1;
        mainGBC.gridy = 0;
        mainGBC.fill = GridBagConstraints.HORIZONTAL;
        mainGBC.weightx = 1;
        mainGBC.insets = new Insets(0, 0, 5, 0);
        findCombo = new JComboBox(new DefaultComboBoxModel());
        findCombo.addActionListener(findTextListener);
        findCombo.setEditable(true);
        mainGridBagLayout.setConstraints(findCombo, mainGBC);
        mainPanel.add(findCombo);
        mainGBC.gridy = 1;
        replaceCombo = new JComboBox(new DefaultComboBoxModel());
        replaceCombo.setEditable(true);
        mainGridBagLayout.setConstraints(replaceCombo, mainGBC);
        mainPanel.add(replaceCombo);

        // Add directionPanel and optionsPanel.
        final JPanel sectionPanel = new JPanel(new GridLayout(1, 2));
        mainGBC.gridx = 0;
        mainGBC.gridy = 2;
        mainGBC.gridwidth = 2;
        mainGBC.insets = new Insets(10, 0, 0, 0);
        sectionPanel.add(createDirectionPanel());
        mainGBC.gridy = 3;
        mainGBC.gridwidth = 2;
        mainGBC.insets = new Insets(5, 0, 0, 0);
        sectionPanel.add(createOptionsPanel());
        mainGridBagLayout.setConstraints(sectionPanel, mainGBC);
        mainPanel.add(sectionPanel);

        // Initialize status message label.
        mainGBC.gridy = 4;
        messageLabel = new JLabel();
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setFont(new Font(messageLabel.getFont().getFontName(),
                Font.ITALIC, messageLabel.getFont().getSize()));
        messageLabel.setText(" ");
        mainGridBagLayout.setConstraints(messageLabel, mainGBC);
        mainPanel.add(messageLabel);

        // Add buttonPanel
        mainGBC.gridx = 0;
        mainGBC.gridy = 5;
        mainGBC.gridwidth = 2;
        mainGBC.fill = GridBagConstraints.BOTH;
        mainGBC.weighty = 1;
        mainGBC.insets = new Insets(10, 0, 0, 0);
        final JPanel buttonPanel = createButtonPanel();
        mainGridBagLayout.setConstraints(buttonPanel, mainGBC);
        mainPanel.add(buttonPanel);

        // Configure main dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                closeDialog();
            }
        });

        // Wrap mainPanel around centerPanel.
        final JPanel centerPanel = new JPanel();
        centerPanel.add(mainPanel);
        getContentPane().add(centerPanel);

        // Configure button states.
        setReplaceButtonsEnabled(false);
        setReplaceAllButtonEnabled(false);

        setTitle(Localization.getLabel(STRINGS[18]));

        // Populate edit histories.
        populateFindComboBox();
        populateReplaceComboBox();

        // Initialize state.
        if (getCurrentSelection() != null) {
            findCombo.setSelectedItem(getCurrentSelection());
            setReplaceButtonsEnabled(true);
            setReplaceAllButtonEnabled(true);
        }

        // Configure and show dialog.
        setLocationRelativeTo(src);
        pack();
        setVisible(true);

    } // END: Constructor


    /**
     * Creates a panel containing the search direction options.
     *
     * @return the <code>JPanel</code> with search options components.
     */
    private JPanel createDirectionPanel() {

        final JPanel directionPanel = new JPanel(new GridLayout(0, 1));

        // Configure border.
        directionPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                Localization.getLabel(STRINGS[7])));

        // Configure buttons.
        final ButtonGroup directionButtonGroup = new ButtonGroup();
        final JRadioButton downButton = new JRadioButton(Localization
                .getLabel(STRINGS[6]));
        downButton.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                isSearchForward = e.getStateChange() == ItemEvent.SELECTED;
                clearPreviousSearch();
            }
        });
        downButton.setSelected(true);
        directionPanel.add(downButton);
        directionButtonGroup.add(downButton);

        final JRadioButton upButton = new JRadioButton(Localization
                .getLabel(STRINGS[8]));
        directionPanel.add(upButton);
        directionButtonGroup.add(upButton);

        return directionPanel;

    } // END: createDirectionPanel method


    /**
     * Creates a panel containing the additional search options.
     *
     * @return the <code>JPanel</code> with search options components.
     */
    private JPanel createOptionsPanel() {

        final JPanel optionsPanel = new JPanel(new GridLayout(0, 1));

        // Configure border.
        optionsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                Localization.getLabel(STRINGS[9])));

        // Configure buttons.
        final JCheckBox caseSense = new JCheckBox(Localization
                .getLabel(STRINGS[10]));
        caseSense.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                isCaseSensitive = e.getStateChange() == ItemEvent.SELECTED;
                clearPreviousSearch();
            }
        });
        optionsPanel.add(caseSense);

        final JCheckBox wrapAround = new JCheckBox(Localization
                .getLabel(STRINGS[11]));
        wrapAround.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                isWrapSearch = e.getStateChange() == ItemEvent.SELECTED;
                clearPreviousSearch();
            }
        });
        optionsPanel.add(wrapAround);

        return optionsPanel;

    } // END: createOptionsPanel method


    /**
     * Creates a panel containing the button components.
     *
     * @return the <code>JPanel</code> with Action button components.
     */
    private JPanel createButtonPanel() {

        final GridBagLayout buttonGridBagLayout = new GridBagLayout();
        final JPanel buttonPanel = new JPanel(buttonGridBagLayout);

        final GridBagConstraints buttonGBC = createDefaultConstraints();
        buttonGBC.insets = new Insets(0, 10, 5, 0);

        findButton = new JButton(Localization.getLabel(STRINGS[13]));
        findButton.setDefaultCapable(true);
        findButton.setMnemonic(65488);
        findButton.setActionCommand(ButtonAction.FIND.toString());
        findButton.addActionListener(buttonListener);
        buttonGridBagLayout.setConstraints(findButton, buttonGBC);
        buttonPanel.add(findButton);

        buttonGBC.gridx = 0;
        buttonGBC.gridy = 1;
        replaceButton = new JButton(Localization.getLabel(STRINGS[12]));
        replaceButton.setMnemonic(KeyEvent.VK_R);
        replaceButton.setActionCommand(ButtonAction.REPLACE.toString());
        replaceButton.addActionListener(buttonListener);
        buttonGridBagLayout.setConstraints(replaceButton, buttonGBC);
        buttonPanel.add(replaceButton);

        buttonGBC.gridx = 1;
        buttonGBC.gridy = 0;
        replaceFindButton
                = new JButton(Localization.getLabel(STRINGS[16]));
        replaceFindButton.setActionCommand(ButtonAction.REPLACE_FIND
                .toString());
        replaceFindButton.addActionListener(buttonListener);
        buttonGridBagLayout.setConstraints(replaceFindButton, buttonGBC);
        buttonPanel.add(replaceFindButton);

        buttonGBC.gridx = 1;
        buttonGBC.gridy = 1;
        replaceAllButton = new JButton(Localization.getLabel(STRINGS[14]));
        replaceAllButton.setActionCommand(ButtonAction.REPLACE_ALL.toString());
        replaceAllButton.addActionListener(buttonListener);
        buttonGridBagLayout.setConstraints(replaceAllButton, buttonGBC);
        buttonPanel.add(replaceAllButton);

        buttonGBC.gridx = 1;
        buttonGBC.gridy = 2;
        final JButton closeButton = new JButton(Localization.getLabel(STRINGS[15]));
        closeButton.setActionCommand(ButtonAction.CLOSE.toString());
        closeButton.addActionListener(buttonListener);
        buttonGridBagLayout.setConstraints(closeButton, buttonGBC);
        buttonPanel.add(closeButton);

        return buttonPanel;

    } // END: createButtonPanel method

    /**
     * Creates a new <code>GridBagConstraints</code> instance which will be
     *  the defaults used by this dialog/panel.
     *
     * @return the new, configured <code>GridBagConstraints</code> object
     */
    private GridBagConstraints createDefaultConstraints() {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;

        return gbc;

    } // END: createDefaultConstraints method


    /**
     * Configures the default Find What string to the specified
     *  <code>String</code>.
     *
     * @param findString the new Find What string.
     */
    public void setFindString(final String findString) {

        if (findString.length() > 0 && !findString.equals(getFindString())) {
            findCombo.setSelectedItem(findString);
            setReplaceButtonsEnabled(true);
            setReplaceAllButtonEnabled(true);
        }

    } // END: setFindString method

    /**
     * @return the value of the Find What text box.
     */
    private String getFindString() {
        return (String) findCombo.getSelectedItem();
    }

    /**
     * @return the value of the Replace With text box.
     */
    private String getReplaceString() {
        String replaceString = (String) replaceCombo.getSelectedItem();
        if (replaceString == null) {
            replaceString = "";
        }
        return replaceString;
    }

    /**
     * Updates the message label with the specified message, beeping
     *  the system beep, if desired, formatted with the specified parms.
     *
     * @param message - the Message to format and display
     * @param beep - true to beep the system beep, false otherwise
     * @param parms - arguments to apply to the message string
     */
    private void showMessage(final String message, final boolean beep,
            final Object... parms) {

        messageLabel.setText(MessageFormat
                .format(resources.getString(message), parms));
        if (beep) {
            DialogUtilities.beep();
        }

    } // END: showMessage method


    /**
     * Updates the message label with the specified {@link EditorResult},
     *  beeping and formatting the message with the parms, if a message
     *  applies to the result.
     *
     * @param result - the {@link EditorResult} that instructs the message text
     * @param showMessage - selects the alternate message for failed
     *          results that are not repeated searches
     * @param parms - parameters used to format the message text
     */
    private void showEditorMessage(final EditorResult result,
            final boolean showMessage, final Object... parms) {

        String message = "";
        String key = null;
        switch (result) {
        case FAILED:
            if (showMessage) {
                key = STRINGS[5];
            } else {
                key = STRINGS[3];
            }
            break;
        case START_OF_FILE:
            if (isRepeatSearch()) {
                key = STRINGS[4];
            } else if (showMessage) {
                key = STRINGS[5];
            } else {
                key = STRINGS[3];
            }
            break;
        case END_OF_FILE:
            if (isRepeatSearch()) {
                key = STRINGS[0];
            } else if (showMessage) {
                key = STRINGS[5];
            } else {
                key = STRINGS[3];
            }
            break;
        case NO_SELECT:
            key = STRINGS[1];
            break;
        case OK:
            clearMessage();
            break;
        default:
            key = STRINGS[2];
        } // END: switch statement

        if (key != null) {
            message = MessageFormat.format(resources.getString(key), parms);
        }

        if (message.length() > 0) {
            messageLabel.setText(message);
            DialogUtilities.beep();
        }

    } // END: showEditorMessage method

    /**
     * Clears the message text from the editor display.
     */
    private void clearMessage() {
        // Use a blank space as a spacer to keep the dialog from
        //  shrinking.
        messageLabel.setText(" ");
    }


    /**
     * Enables or disables Replace-related buttons.
     *
     * @param isEnabled true to enable, false to disable.
     */
    private void setReplaceButtonsEnabled(final boolean isEnabled) {
        replaceButton.setEnabled(isEnabled);
        replaceFindButton.setEnabled(isEnabled);
    }


    /**
     * Enables or disables Replace All button.
     *
     * @param isEnabled true to enable, false to disable.
     */
    private void setReplaceAllButtonEnabled(final boolean isEnabled) {
        replaceAllButton.setEnabled(isEnabled);
    }


    /**
     * Add previous find strings from the find history to the Find What combo
     * box.
     */
    private void populateFindComboBox() {

        Iterator<String> findList = frCtrl.getFindHistory().iterator();

        // Loop through the history of find strings
        //  and add them to the Find What combo box.
        while (findList.hasNext()) {
            String findString = findList.next();
            findCombo.addItem(findString);
        } // END: while loop

    } // END: populateFindComboBox method


    /**
     * Add previous Replace strings from the replace history to the Replace
     * With combo box.
     */
    private void populateReplaceComboBox() {

        Iterator<String> replaceList
                = frCtrl.getReplaceHistory().iterator();

        // Loop through the history of replace strings
        //  and add them to the Replace With combo box.
        while (replaceList.hasNext()) {
            String replaceString = replaceList.next();
            replaceCombo.addItem(replaceString);
        } // END: while loop

    } // END: populateReplaceComboBox method


    /**
     * @return a <code>String</code> the current/selected code segment.
     */
    private String getCurrentSelection() {
        return frCtrl.getCurrentSelection();
    }


    /**
     * Checks the current selected string and determines if it is the same as
     *  the "Find What" string; if they are equal, return true, otherwise
     *  return false.
     *
     *  @return true if the current selection and the "Find What" string are
     *      equal
     */
    private boolean isFindStringSelected() {

        boolean fstringSelected = false;
        String currentSelection = frCtrl.getCurrentSelection();
        if (currentSelection != null) {
            if (currentSelection.length() > 0) {

                if (currentSelection.equalsIgnoreCase(getFindString())) {
                    fstringSelected = true;
                 } // END: validate selection against search text
            } // END: validate more than zero length
        } // END: validate currentSelection is not null

        return fstringSelected;

    } // END: isFindStringSelected method


    /**
     * Updates the Find / Replace combo boxes in the event the user
     *  typed the string, OR it is already in the editor history (but
     *  is no longer the most recent selection).
     */
    private void updateFindReplaceHistories() {

        // If the strings are not the latest in their history add them.
        String findString = getFindString();
        if (findString != null) {
            if (findString.length() > 0) {
                // If the "Find" history is empty, add the item
                //  as the first item.
                if (frCtrl.getFindHistory().size() == 0) {
                    frCtrl.getFindHistory().add(findString);
                    findCombo.addItem(findString);
                } // END: if the find history is empty
                // If the "Find" history string is different
                //  from the Find String, add it to the
                //  "Find" history.
                else if (!frCtrl.getFindHistory().get(0)
                        .equals(findString)) {
                    frCtrl.getFindHistory().add(0, findString);
                    findCombo.insertItemAt(findString, 0);
                } // END: if the text entered was different
            } // END: if the find string has an actual value
        } // END: if the findString is not "null", validate it

        String replaceString = getReplaceString();
        if (replaceString != null) {
            if (replaceString.length() > 0) {
                if (frCtrl.getReplaceHistory().size() == 0) {
                    frCtrl.getReplaceHistory().add(replaceString);
                    replaceCombo.addItem(replaceString);
                } // END: if the replace history is empty
                else if (!frCtrl.getReplaceHistory().get(0)
                        .equals(replaceString)) {
                    frCtrl.getReplaceHistory().add(0, replaceString);
                    replaceCombo.insertItemAt(replaceString, 0);
                } // END: if the text entered was different
            } // END: if the replace string has an actual value
        } // END: if the replaceString is not "null", validate it

    } // END: updateFindReplaceHistories method


    /**
     * Sets the record of the last text search to nothing. Since the search
     * direction, case-sensitive setting, and wrap-search can change the
     * search string value is not sufficient to determine if the user
     * is performing the same search multiple times.
     */
    private void clearPreviousSearch() {
        previousSearch = "";
    }


    /**
     * Sets the record of the last text search to the current string in the
     *  search field.
     */
    private void updatePreviousSearch() {
        previousSearch = getFindString();
    }


    /**
     * @return boolean value indicating if the current (new) text search
     *      is the same as the last search (if the last search was done
     *      in the same direction, case-sensitive is set the same, and
     *      wrap-search is set the same).
     */
    private boolean isRepeatSearch() {

        // Check case-sensitive flag as well as equality of strings.
        if (isCaseSensitive) {
            return getFindString().equals(previousSearch);
        }

        return getFindString().equalsIgnoreCase(previousSearch);

    } // END: isRepeatSearch

    /**
     * Validates the search string.
     *
     * @return true if the value is not empty
     */
    private boolean validateSearchString() {

        // Validate focus string.
        //  If there is no text there is no string selected
        //  to find. No action should be taken for the button
        //  in this scenario.
        final String findString = getFindString();
        if (findString == null || findString.length() == 0) {
            showMessage(STRINGS[1], true);
            return false;
        }

        return true;

    } // END: validateSearchString method

    /**
     * Helper method used to create a new instance of a
     *  <code>FindReplaceAction</code> so that less code is
     *  needed by each calling method.
     *
     * @param command the {@link FindReplaceActionCommand} instance to
     *          set in the {@link FindReplaceAction}
     * @return the configured {@link FindReplaceAction}
     */
    private FindReplaceAction createFindReplaceAction(
            final FindReplaceActionCommand command) {

        return new FindReplaceAction(command, getFindString(),
                        getReplaceString(), isSearchForward,
                        isCaseSensitive, isWrapSearch);
    }

    /**
     * Helper method used to close the dialog.
     */
    private void closeDialog() {
        frCtrl.setActionCommand(
                createFindReplaceAction(
                        FindReplaceActionCommand.CLOSE));
        setVisible(false);
    }

    /**
     * Decodes an encoded string constant.
     *
     * @param encoded the encoded text
     * @return the decoded text
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x32);
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 99;
                break;
            case 1:
                mask = 72;
                break;
            case 2:
                mask = 4;
                break;
            case 3:
                mask = 96;
                break;
            default:
                mask = 50;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The action commands of the dialog's buttons.
     */
    private enum ButtonAction {
        FIND,
        REPLACE,
        REPLACE_FIND,
        REPLACE_ALL,
        CLOSE
    }
}
