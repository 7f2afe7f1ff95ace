/*
 * Builds a modeless find/replace dialog for the script editor and turns each button press into a
 * FindReplaceAction that it hands to the controller. The constructor lays out the find and replace
 * combo boxes, the direction and option panels, a message line and a grid of buttons. It seeds the
 * combo boxes from the controller's histories and the editor's current selection, then shows the
 * dialog. Listeners keep the direction, case and wrap flags and the previous search text in
 * fields. On a button press, buttonListener checks the find text, records the histories, builds an
 * action from that state and passes it to frCtrl.setActionCommand. It then reads the result back
 * from the same action object to choose a message and update which buttons are enabled. Labels and
 * message keys come from encoded string tables that are decoded once, when the class loads.
 */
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

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class FindReplaceDialog extends JDialog {

    private static final long serialVersionUID = 3906084555348784948L;

    //  Labels, message keys and the resource bundle name, stored encoded
    private static final String[] TEXT = {
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText("")
    };

    //  Message keys of the "Replace All" results, stored encoded
    private static final String[] BUTTON_TEXT = {
        decodeButtonText(""),
        decodeButtonText("")
    };

    /**
     * The bundle name is taken from TEXT, which is declared above this field, so TEXT is already
     * filled when this static initializer runs; moving this line above TEXT would leave the array
     * null here.
     */
    private static Resources resources = new Resources(new String[] {TEXT[20]});

    /**
     * Receives every action the dialog builds and supplies the find and replace histories and the
     * editor's current selection.
     */
    private FindReplaceController frCtrl;

    /**
     * Editable, so the user can type new text as well as pick an earlier entry from the history.
     */
    private JComboBox findCombo;
    private JComboBox replaceCombo;
    private JLabel messageLabel;

    private JButton findButton;
    private JButton replaceButton;
    private JButton replaceFindButton;
    private JButton replaceAllButton;

    /**
     * Starts true to match the Forward radio button, which the direction panel selects by default.
     */
    private boolean isSearchForward = true;
    private boolean isCaseSensitive = false;
    private boolean isWrapSearch = false;

    //  The next search is a "repeat search" if the find string was not modified
    //  from the previous search.  In that case, a different message is shown
    //  when the start or the end of the file is reached.
    private String previousSearch = "";


    /**
     * Constructing the dialog also shows it, because the last step calls setVisible(true). Passing
     * false to the superclass makes it modeless, so the user can keep working in the editor while
     * it is open.
     */
    public FindReplaceDialog(FindReplaceController frCtrl, Component parent) {

        // The owner is the frame that contains the parent, so the dialog stays attached to that
        // window.
        super(JOptionPane.getFrameForComponent(parent), false);

        this.frCtrl = frCtrl;

        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        GridBagConstraints constraints = createDefaultConstraints();

        // Column 0 holds the two labels. Row 0 is Find and row 1 is Replace, matching the combo
        // boxes in column 1.
        constraints.insets = new Insets(0, 0, 5, 10);
        JLabel findLabel = new JLabel(Localization.getLabel(TEXT[2]));
        gridbag.setConstraints(findLabel, constraints);
        panel.add(findLabel);
        constraints.gridy = 1;
        JLabel replaceLabel = new JLabel(Localization.getLabel(TEXT[1]));
        gridbag.setConstraints(replaceLabel, constraints);
        panel.add(replaceLabel);

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Only column 1 gets horizontal weight, so extra width goes to the combo boxes and the
        // labels keep their natural size.
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 5, 0);
        findCombo = new JComboBox(new DefaultComboBoxModel());

        //  Reacts to changes of the find text
        findCombo.addActionListener(findTextListener);
        findCombo.setEditable(true);
        gridbag.setConstraints(findCombo, constraints);
        panel.add(findCombo);

        constraints.gridy = 1;
        replaceCombo = new JComboBox(new DefaultComboBoxModel());
        replaceCombo.setEditable(true);
        gridbag.setConstraints(replaceCombo, constraints);
        panel.add(replaceCombo);

        // Holds the direction panel and the options panel side by side in one row, and is placed
        // as a single cell that spans both columns.
        JPanel settingsPanel = new JPanel(new GridLayout(1, 2));

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(10, 0, 0, 0);
        JComponent directionPanel = createDirectionPanel();
        settingsPanel.add(directionPanel);

        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 0, 0, 0);
        JComponent optionsPanel = createOptionsPanel();
        settingsPanel.add(optionsPanel);
        gridbag.setConstraints(settingsPanel, constraints);
        panel.add(settingsPanel);

        constraints.gridy = 4;
        messageLabel = new JLabel();
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setFont(new Font(
            messageLabel.getFont().getFontName(),
            Font.ITALIC,
            messageLabel.getFont().getSize()));
        // A single space, not an empty string, keeps the label's row at text height so the layout
        // does not jump when a message appears. clearMessage uses the same value.
        messageLabel.setText(" ");
        gridbag.setConstraints(messageLabel, constraints);
        panel.add(messageLabel);

        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        // Only the button panel gets vertical weight, so it takes any extra height.
        constraints.weighty = 1.0;
        constraints.insets = new Insets(10, 0, 0, 0);
        JPanel buttonPanel = createButtonPanel();
        gridbag.setConstraints(buttonPanel, constraints);
        panel.add(buttonPanel);

        // The window's close box goes through closeDialog, just like the Close button, so the
        // controller also gets a CLOSE action in that case.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                closeDialog();
            }
        });

        JPanel contentPanel = new JPanel();
        contentPanel.add(panel);
        getContentPane().add(contentPanel);

        // The Replace buttons stay disabled until there is find text. Either a selection or
        // setFindString enables them.
        setReplaceButtonsEnabled(false);
        setReplaceAllButtonEnabled(false);
        //  Add the window title
        setTitle(Localization.getLabel(TEXT[0]));
        //  Initialize the combo boxes
        populateFindComboBox();
        populateReplaceComboBox();
        //  If some text is selected in the editor, use this text to intiailize
        //  the "Find" combo box
        String selection = getCurrentSelection();
        if (selection != null) {
            // Selecting the text in the combo box also counts as entering find text, so the
            // Replace buttons are enabled along with it.
            findCombo.setSelectedItem(selection);
            setReplaceButtonsEnabled(true);
            setReplaceAllButtonEnabled(true);
        }
        //  Opens the dialog relative to the parent component
        setLocationRelativeTo(parent);
        pack();
        setVisible(true);
    }


    /**
     * Only the Forward button has a listener. Choosing Backward deselects Forward, and that
     * DESELECTED event sets isSearchForward to false.
     */
    private JPanel createDirectionPanel() {

        JPanel panel = new JPanel(new GridLayout(0, 1));
        Border directionBorder = BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            Localization.getLabel(TEXT[4]));
        panel.setBorder(directionBorder);

        ButtonGroup directionGroup = new ButtonGroup();
        JRadioButton forwardOption = new JRadioButton(Localization.getLabel(TEXT[5]));
        forwardOption.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                isSearchForward = (event.getStateChange() == ItemEvent.SELECTED);
                // Changing the direction ends the repeat-search state, so the next wrap message is
                // the first-time one.
                clearPreviousSearch();
            }
        });
        // This call fires the listener above, so isSearchForward is set to true and previousSearch
        // is cleared during construction.
        forwardOption.setSelected(true);
        panel.add(forwardOption);
        directionGroup.add(forwardOption);

        JRadioButton backwardOption = new JRadioButton(Localization.getLabel(TEXT[3]));
        panel.add(backwardOption);
        directionGroup.add(backwardOption);

        return panel;
    }


    private JPanel createOptionsPanel() {

        JPanel panel = new JPanel(new GridLayout(0, 1));
        Border optionsBorder = BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            Localization.getLabel(TEXT[18]));
        panel.setBorder(optionsBorder);

        JCheckBox matchCaseOption = new JCheckBox(Localization.getLabel(TEXT[19]));
        matchCaseOption.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                isCaseSensitive = (event.getStateChange() == ItemEvent.SELECTED);
                // Like the direction, the case setting ends the repeat-search state. The wrap
                // setting below does not.
                clearPreviousSearch();
            }
        });
        panel.add(matchCaseOption);

        JCheckBox wrapSearchOption = new JCheckBox(Localization.getLabel(TEXT[17]));
        wrapSearchOption.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                isWrapSearch = (event.getStateChange() == ItemEvent.SELECTED);
            }
        });
        panel.add(wrapSearchOption);

        return panel;
    }


    /**
     * Lays the buttons out in two columns: Find and Replace in column 0, then Replace/Find,
     * Replace All and Close in column 1.
     */
    private JPanel createButtonPanel() {

        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        GridBagConstraints constraints = createDefaultConstraints();

        constraints.insets = new Insets(0, 10, 5, 0);
        findButton = new JButton(Localization.getLabel(TEXT[7]));
        findButton.setDefaultCapable(true);
        findButton.setMnemonic(65488);
        // Each button's action command is its ButtonAction name, and buttonListener compares
        // against those strings to choose the branch.
        findButton.setActionCommand(ButtonAction.FIND.toString());
        findButton.addActionListener(buttonListener);
        gridbag.setConstraints(findButton, constraints);
        panel.add(findButton);

        constraints.gridx = 0;
        constraints.gridy = 1;
        replaceButton = new JButton(Localization.getLabel(TEXT[6]));
        replaceButton.setMnemonic(KeyEvent.VK_R);
        replaceButton.setActionCommand(ButtonAction.REPLACE.toString());
        replaceButton.addActionListener(buttonListener);
        gridbag.setConstraints(replaceButton, constraints);
        panel.add(replaceButton);

        constraints.gridx = 1;
        constraints.gridy = 0;
        replaceFindButton = new JButton(Localization.getLabel(TEXT[9]));
        replaceFindButton.setActionCommand(ButtonAction.REPLACE_FIND.toString());
        replaceFindButton.addActionListener(buttonListener);
        gridbag.setConstraints(replaceFindButton, constraints);
        panel.add(replaceFindButton);

        constraints.gridx = 1;
        constraints.gridy = 1;
        replaceAllButton = new JButton(Localization.getLabel(TEXT[8]));
        replaceAllButton.setActionCommand(ButtonAction.REPLACE_ALL.toString());
        replaceAllButton.addActionListener(buttonListener);
        gridbag.setConstraints(replaceAllButton, constraints);
        panel.add(replaceAllButton);

        constraints.gridx = 1;
        constraints.gridy = 2;
        JButton closeButton = new JButton(Localization.getLabel(TEXT[10]));
        closeButton.setActionCommand(ButtonAction.CLOSE.toString());
        closeButton.addActionListener(buttonListener);
        gridbag.setConstraints(closeButton, constraints);
        panel.add(closeButton);

        return panel;
    }


    /**
     * Returns a new object on each call, so each layout can change its copy without affecting
     * another. The defaults put a component at cell 0,0, anchored WEST, with no fill and no
     * weight.
     */
    private GridBagConstraints createDefaultConstraints() {

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.NONE;
        c.ipadx = 0;
        c.ipady = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0.0;
        c.weighty = 0.0;

        return c;
    }


    public void setFindString(String findString) {
        // Ignores an empty string and text that equals the current find text, so the combo box
        // selection and the button states stay as they are in those cases.
        if ((findString.length() > 0) && (!findString.equals(getFindString()))) {
            findCombo.setSelectedItem(findString);
            setReplaceButtonsEnabled(true);
            setReplaceAllButtonEnabled(true);
        }
    }


    private String getFindString() {
        return (String)findCombo.getSelectedItem();
    }


    /**
     * Turns a missing selection into an empty string, so the actions never carry a null replace
     * text.
     */
    private String getReplaceString() {
        String replaceString = (String)replaceCombo.getSelectedItem();
        if (replaceString == null) {
            replaceString = "";
        }
        return replaceString;
    }


    /**
     * The key is looked up in the bundle and formatted with the given arguments. For example, a
     * pattern with {0} and the argument 3 shows the number 3 in that place.
     */
    private void showMessage(String messageKey, boolean beep, Object ... objects) {

        String message = MessageFormat.format(resources.getString(messageKey), objects);
        messageLabel.setText(message);
        if (beep) {
            DialogUtilities.beep();
        }
    }


    /**
     * Maps an editor result to a message. OK clears the line and leaves message empty, so there is
     * no beep. Each other result sets a message and beeps. When the search hits the start or end
     * of the file, a repeat search wins over the replaced flag. For example, pressing Find twice
     * on the same text and reaching END_OF_FILE shows TEXT[13] the second time, and TEXT[12] the
     * first time.
     */
    private void showEditorMessage(EditorResult result, boolean replaced, Object ... objects) {

        String message = "";
        String messageKey = "";

        switch (result) {
            case OK:
                clearMessage();
                break;
            case NO_SELECT:
                messageKey = TEXT[11];
                message = MessageFormat.format(resources.getString(messageKey), objects);
                break;
            case START_OF_FILE:
                if (isRepeatSearch()) {
                    messageKey = TEXT[15];
                }
                else if (replaced) {
                    messageKey = TEXT[14];
                }
                else {
                    messageKey = TEXT[12];
                }
                message = MessageFormat.format(resources.getString(messageKey), objects);
                break;
            case END_OF_FILE:
                if (isRepeatSearch()) {
                    messageKey = TEXT[13];
                }
                else if (replaced) {
                    messageKey = TEXT[14];
                }
                else {
                    messageKey = TEXT[12];
                }
                message = MessageFormat.format(resources.getString(messageKey), objects);
                break;
            case FAILED:
                // FAILED has no repeat-search variant. It only tells apart a search that followed
                // a replace from a plain search.
                if (replaced) {
                    messageKey = TEXT[14];
                }
                else {
                    messageKey = TEXT[12];
                }
                message = MessageFormat.format(resources.getString(messageKey), objects);
                break;
            default:
                messageKey = TEXT[16];
                message = MessageFormat.format(resources.getString(messageKey), objects);
                break;
        }

        if (message.length() > 0) {
            messageLabel.setText(message);
            DialogUtilities.beep();
        }
    }


    private void clearMessage() {
        messageLabel.setText(" ");
    }


    /**
     * Replace and Replace/Find are switched together because both act on the current selection in
     * the editor. Replace All is switched separately.
     */
    private void setReplaceButtonsEnabled(boolean enable) {
        replaceButton.setEnabled(enable);
        replaceFindButton.setEnabled(enable);
    }


    private void setReplaceAllButtonEnabled(boolean enable) {
        replaceAllButton.setEnabled(enable);
    }


    private void populateFindComboBox() {
        for (String findString : frCtrl.getFindHistory()) {
            findCombo.addItem(findString);
        }
    }


    private void populateReplaceComboBox() {
        for (String replaceString : frCtrl.getReplaceHistory()) {
            replaceCombo.addItem(replaceString);
        }
    }


    private String getCurrentSelection() {
        return frCtrl.getCurrentSelection();
    }


    /**
     * Returns true only when the editor's selection is not empty and equals the find text,
     * ignoring case even when the search is case sensitive.
     */
    private boolean isFindStringSelected() {

        boolean result = false;

        String selection = frCtrl.getCurrentSelection();
        if ((selection != null) && (selection.length() > 0)
            && selection.equalsIgnoreCase(getFindString())) {
            result = true;
        }

        return result;
    }


    //  Update the find and replace history lists with the strings used by the
    //  user in the last search
    private void updateFindReplaceHistories() {

        String findString = getFindString();
        if ((findString != null) && (findString.length() > 0)) {
            if (frCtrl.getFindHistory().size() == 0) {
                frCtrl.getFindHistory().add(findString);
                findCombo.addItem(findString);
            }
            //  Only add the find string if the string is different from the
            //  most recent item in the history
            else if (!(frCtrl.getFindHistory().get(0)).equals(findString)) {
                frCtrl.getFindHistory().add(0, findString);
                findCombo.insertItemAt(findString, 0);
            }
        }

        String replaceString = getReplaceString();
        // An empty replace text is never recorded, so a plain Find does not add a blank entry to
        // the replace history.
        if ((replaceString != null) && (replaceString.length() > 0)) {
            if (frCtrl.getReplaceHistory().size() == 0) {
                frCtrl.getReplaceHistory().add(replaceString);
                replaceCombo.addItem(replaceString);
            }
            //  Only add the replace string if the string is different from the
            //  most recent item in the history
            else if (!(frCtrl.getReplaceHistory().get(0)).equals(replaceString)) {
                frCtrl.getReplaceHistory().add(0, replaceString);
                replaceCombo.insertItemAt(replaceString, 0);
            }
        }
    }


    private void clearPreviousSearch() {
        previousSearch = "";
    }


    /**
     * Called after Find and Replace/Find but not after Replace or Replace All, so only those two
     * actions can make the next search a repeat.
     */
    private void updatePreviousSearch() {
        previousSearch = getFindString();
    }


    /**
     * The comparison follows the current case setting. With case sensitivity off, "Foo" followed
     * by "foo" still counts as a repeat.
     */
    private boolean isRepeatSearch() {
        if (isCaseSensitive) {
            return getFindString().equals(previousSearch);
        }
        else {
            return getFindString().equalsIgnoreCase(previousSearch);
        }
    }


    /**
     * An empty or missing find text shows the TEXT[11] message with a beep and stops the action
     * before anything reaches the controller.
     */
    private boolean validateSearchString() {

        boolean valid = true;

        if (getFindString() == null || getFindString().length() == 0) {
            valid = false;
            showMessage(TEXT[11], true);
        }

        return valid;
    }


    /**
     * Captures the current text and flags when called, so changes made after the action is built
     * do not affect it.
     */
    private FindReplaceAction createFindReplaceAction(FindReplaceActionCommand actionCommand) {
        return new FindReplaceAction(
            actionCommand,
            getFindString(),
            getReplaceString(),
            isSearchForward,
            isCaseSensitive,
            isWrapSearch);
    }


    /**
     * The dialog is hidden rather than disposed, after the controller has been sent a CLOSE
     * action.
     */
    private void closeDialog() {
        frCtrl.setActionCommand(createFindReplaceAction(
            FindReplaceActionCommand.CLOSE));
        setVisible(false);
    }


    //  Restores an entry of the dialog's string table
    private static String decodeText(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }


    //  Restores an entry of the button listener's string table
    private static String decodeButtonText(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }


    /**
     * Every button except Close first checks the find text, then records the histories, and only
     * then sends its action. Each branch reads the outcome from the action object right after
     * frCtrl.setActionCommand returns.
     */
    private ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {

            //  Whenever a button is pressed, clear the message displayed by
            //  the previous button
            clearMessage();

            String action = event.getActionCommand();
            if (action.equals(ButtonAction.CLOSE.toString())) {
                closeDialog();
                return;
            }
            if (validateSearchString()) {
                updateFindReplaceHistories();
                if (action.equals(ButtonAction.FIND.toString())) {
                    FindReplaceAction findReplaceAction =
                        createFindReplaceAction(FindReplaceActionCommand.FIND);
                    frCtrl.setActionCommand(findReplaceAction);
                    EditorResult result = findReplaceAction.getResult();
                    if (result == EditorResult.OK) {
                        // After a successful Find, the Replace buttons are enabled only if the
                        // editor's selection now matches the find text.
                        setReplaceButtonsEnabled(isFindStringSelected());
                    }
                    else {
                        showEditorMessage(result, false);
                    }
                    updatePreviousSearch();
                }
                if (action.equals(ButtonAction.REPLACE.toString())) {
                    FindReplaceAction findReplaceAction =
                        createFindReplaceAction(FindReplaceActionCommand.REPLACE);
                    frCtrl.setActionCommand(findReplaceAction);
                    EditorResult result = findReplaceAction.getResult();
                    // Replace and Replace/Find pass true, so a failed or wrapped search after a
                    // replacement shows the TEXT[14] message instead of TEXT[12].
                    showEditorMessage(result, true);
                }
                if (action.equals(ButtonAction.REPLACE_FIND.toString())) {
                    FindReplaceAction findReplaceAction =
                        createFindReplaceAction(FindReplaceActionCommand.REPLACE_FIND);
                    frCtrl.setActionCommand(findReplaceAction);
                    EditorResult result = findReplaceAction.getResult();
                    showEditorMessage(result, true);
                    updatePreviousSearch();
                }
                if (action.equals(ButtonAction.REPLACE_ALL.toString())) {
                    FindReplaceAction findReplaceAction =
                        createFindReplaceAction(FindReplaceActionCommand.REPLACE_ALL);
                    frCtrl.setActionCommand(findReplaceAction);
                    // Replace All reports a count instead of an EditorResult. Zero shows
                    // BUTTON_TEXT[1] with a beep. Any other count, for example 4, is passed as the
                    // {0} argument of BUTTON_TEXT[0] without a beep.
                    int replaceCount = findReplaceAction.getResultCount();
                    if (replaceCount == 0) {
                        showMessage(BUTTON_TEXT[1], true);
                    }
                    else {
                        showMessage(BUTTON_TEXT[0], false, new Object[] {replaceCount});
                    }
                }
            }
        }
    };


    /**
     * Runs when the find text is confirmed or another item is picked. It clears the message and
     * the repeat-search state, and enables Replace All only when the find text is not empty.
     */
    private ActionListener findTextListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {

            clearMessage();
            clearPreviousSearch();

            replaceAllButton.setEnabled(getFindString().length() > 0);
        }
    };


    /**
     * The constant names double as the buttons' action command strings, since toString returns the
     * name.
     */
    private enum ButtonAction {
        FIND,
        REPLACE,
        REPLACE_FIND,
        REPLACE_ALL,
        CLOSE
    }

}
