package com.mitebex.apex.toolkit.scriptide.gui.findreplace;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopIFrame;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopView;
import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.FoundationObject;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Controller which manages Find and Replace system.
 */
public class FindReplaceController extends FoundationObject {

    /**
     * Desktop model holding the current selection.
     */
    private DesktopModel dt;

    /**
     * Parent component for dialogs.
     */
    private Component parent;

    /**
     * Desktop view for the project. Contains desktop iframes, which contain the
     * editors.
     */
    private DesktopView dtView;

    /**
     * Dialog window.
     */
    private FindReplaceDialog frDialog = null;

    /**
     * Did we show the find dialog?
     */
    private boolean isDialogShowing = false;

    /**
     * History of find strings
     */
    private ArrayList<String> findHistory = new ArrayList<String>();

    /**
     * History of replace strings
     */
    private ArrayList<String> replaceHistory = new ArrayList<String>();

    private FindReplaceAction previousAction = null;

    /**
     * Main constructor for FindReplaceController
     * 
     * @param model the WorkspaceModel
     * @param dt the DesktopModel
     * @param parent the parent component
     */
    public FindReplaceController(WorkspaceModel model, DesktopModel dt, Component parent) {
        Validator.nonnull(model);
        Validator.nonnull(dt);
        Validator.nonnull(parent);
        this.dt = dt;
        this.parent = parent;
    }

    /**
     * Sets the desktop view (for access to the editors)
     * 
     * @param dtView the DesktopView
     */
    public void setView(DesktopView dtView) {
        Validator.nonnull(dtView);
        this.dtView = dtView;
    }

    /**
     * Initiate the find action
     */
    public void find() {
        if (!isDialogShowing()) {
            try {
                setDialogShowing(true);
                frDialog = new FindReplaceDialog(this, parent);
                return;
            } catch (Exception e) {
                // the exception is logged by the ExceptionLogging aspect
                setDialogShowing(false);
                return;
            }
        }
        if (getCurrentSelection() != null) {
            frDialog.setFindString(getCurrentSelection());
        }
    }

    /**
     * Initiate the find next action using the previous search settings
     */
    public void findNext() {
        ScriptEditor.EditorResult result = ScriptEditor.EditorResult.FAILED;
        if (dt.hasSelection() && (getFindHistory().size() > 0) && (getPreviousAction() != null)) {
            if ((getCurrentSelection() != null) &&
                    (getCurrentSelection().equalsIgnoreCase(getFindHistory().get(0)))) {
                ScriptEditor editor = (ScriptEditor) dtView.getInternalFrame(dt.getSelection()).getEditor();
                result = editor.findNext(getCurrentSelection(), getPreviousAction().isCaseSensitive(), getPreviousAction().isWrapSearch());
            }
        }
        if (result != ScriptEditor.EditorResult.OK) {
            DialogUtilities.beep();
        }
    }

    /**
     * Initiate the find previous action using the previous search settings
     */
    public void findPrevious() {
        ScriptEditor.EditorResult result = ScriptEditor.EditorResult.FAILED;
        if (dt.hasSelection() && (getFindHistory().size() > 0) && (getPreviousAction() != null)) {
            if ((getCurrentSelection() != null) &&
                    (getCurrentSelection().equalsIgnoreCase(getFindHistory().get(0)))) {
                ScriptEditor editor = (ScriptEditor) dtView.getInternalFrame(dt.getSelection()).getEditor();
                result = editor.findPrevious(getCurrentSelection(), getPreviousAction().isCaseSensitive(), getPreviousAction().isWrapSearch());
            }
        }
        if (result != ScriptEditor.EditorResult.OK) {
            DialogUtilities.beep();
        }
    }

    /**
     * Return the current selection from the active editor
     * 
     * @return selected text from the editor
     */
    public String getCurrentSelection() {
        String selection = null;
        if (dt.hasSelection()) {
            ScriptEditor editor = (ScriptEditor) dtView.getInternalFrame(dt.getSelection()).getEditor();
            selection = editor.getSelectedText();
        }
        return selection;
    }

    /**
     * Returns whether the find dialog is showing or not
     * 
     * @return the findDialog status
     */
    private boolean isDialogShowing() {
        return isDialogShowing;
    }

    /**
     * @param isDialogShowing sets the dialog showing
     */
    private void setDialogShowing(boolean isDialogShowing) {
        this.isDialogShowing = isDialogShowing;
    }

    /**
     * @return the arraylist of the search history
     */
    public ArrayList<String> getFindHistory() {
        return findHistory;
    }

    /**
     * @return the arraylist of the replace history
     */
    public ArrayList<String> getReplaceHistory() {
        return replaceHistory;
    }

    private FindReplaceAction getPreviousAction() {
        return previousAction;
    }

    private void setPreviousAction(FindReplaceAction previousAction) {
        this.previousAction = previousAction;
    }

    /**
     * Set action invoked from dialog
     * 
     * @param action action parameter/input
     */
    public void setActionCommand(FindReplaceAction action) {
        if (action.isValid()) {
            if (action.getActionCommand() == FindReplaceAction.FindReplaceActionCommand.FIND) {
                doFindAction(action);
            }
            if (action.getActionCommand() == FindReplaceAction.FindReplaceActionCommand.REPLACE) {
                doReplaceAction(action);
            }
            if (action.getActionCommand() == FindReplaceAction.FindReplaceActionCommand.REPLACE_FIND) {
                doReplaceFindAction(action);
            }
            if (action.getActionCommand() == FindReplaceAction.FindReplaceActionCommand.REPLACE_ALL) {
                doReplaceAllAction(action);
            }
            if (action.getActionCommand() == FindReplaceAction.FindReplaceActionCommand.CLOSE) {
                doCloseAction();
            }
        }
    }

    /**
     * Perform find action.
     * 
     * @param action the action to perform
     * @return the editor result
     */
    private ScriptEditor.EditorResult doFindAction(FindReplaceAction action) {
        ScriptEditor.EditorResult result = ScriptEditor.EditorResult.FAILED;
        setPreviousAction(action);
        if (dt.hasSelection()) {
            DesktopIFrame dtIFrame = dtView.getInternalFrame(dt.getSelection());
            if (action.isSearchForward()) {
                result = ((ScriptEditor) dtIFrame.getEditor()).findNext(action.getSearchString(), action.isCaseSensitive(), action.isWrapSearch());
            } else {
                result = ((ScriptEditor) dtIFrame.getEditor()).findPrevious(action.getSearchString(), action.isCaseSensitive(), action.isWrapSearch());
            }
        }
        action.setResult(result);
        return result;
    }

    /**
     * Perform replace action.
     * 
     * @param action the action to perform
     * @return the editor result
     */
    private ScriptEditor.EditorResult doReplaceAction(FindReplaceAction action) {
        ScriptEditor.EditorResult result = ScriptEditor.EditorResult.FAILED;
        setPreviousAction(action);
        if (dt.hasSelection()) {
            DesktopIFrame dtIFrame = dtView.getInternalFrame(dt.getSelection());
            result = ((ScriptEditor) dtIFrame.getEditor()).replaceSelectedText(action.getSearchString(), action.getReplaceString());
        }
        action.setResult(result);
        return result;
    }

    /**
     * Perform replace-find action: replaces the selection and, if that
     * succeeds, searches for the next match.
     * 
     * @param action the action to perform
     * @return the editor result
     */
    private ScriptEditor.EditorResult doReplaceFindAction(FindReplaceAction action) {
        ScriptEditor.EditorResult result = ScriptEditor.EditorResult.FAILED;
        setPreviousAction(action);
        ScriptEditor.EditorResult replaceResult = doReplaceAction(action);
        if (replaceResult == ScriptEditor.EditorResult.OK) {
            replaceResult = doFindAction(action);
        }
        action.setResult(replaceResult);
        return replaceResult;
    }

    /**
     * Perform replace all action.
     * 
     * @param action the action to perform
     * @return the number of replaced matches
     */
    private int doReplaceAllAction(FindReplaceAction action) {
        int numberOfMatches = 0;
        setPreviousAction(action);
        if (dt.hasSelection()) {
            DesktopIFrame dtIFrame = dtView.getInternalFrame(dt.getSelection());
            ScriptEditor scriptEditor = ((ScriptEditor) dtIFrame.getEditor());
            numberOfMatches = scriptEditor.replaceAll(action.getSearchString(),
                    action.getReplaceString(), action.isCaseSensitive());
        }
        ScriptEditor.EditorResult result = ((numberOfMatches > 0) ? ScriptEditor.EditorResult.OK : ScriptEditor.EditorResult.FAILED);
        action.setResult(result);
        action.setResultCount(numberOfMatches);
        return numberOfMatches;
    }

    /**
     * Perform the close action.
     */
    private void doCloseAction() {
        setDialogShowing(false);
    }

}
