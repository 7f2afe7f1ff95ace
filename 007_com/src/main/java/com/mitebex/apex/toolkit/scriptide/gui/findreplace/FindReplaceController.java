package com.mitebex.apex.toolkit.scriptide.gui.findreplace;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopIFrame;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopView;
import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor;
import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor.EditorResult;
import com.mitebex.apex.toolkit.scriptide.gui.findreplace.FindReplaceAction.FindReplaceActionCommand;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.FoundationObject;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Controller for handling events coming from Find / Replace dialog.  Actions to start or stop
 * searches may be send from elsewhere, but function is intended to be centralized in this class
 */
public class FindReplaceController extends FoundationObject
{
    /** holder for data model to read and write data */
    private DesktopModel dt;
    
    /** holder for parent */
    private Component parent;
    
    /** holder for view, to be updated when data model changes */
    private DesktopView dtView;
    
    /** holder for instance of Find / Replace dialog */
    private FindReplaceDialog frDialog = null;
    
    /** open state of dialog */
    private boolean isDialogShowing = false;
    
    /** find history for recovering from dialog button clicks or quick search */
    private ArrayList<String> findHistory = new ArrayList<String>();
    
    /** replace history for recovering from dialog button clicks or quick replace */
    private ArrayList<String> replaceHistory = new ArrayList<String>();
    
    /** previous action to permit repeating last operation (replace || replace / find) */
    private FindReplaceAction previousAction = null;
    
    /**
     * constructor
     * @param workspace
     * @param desktop
     * @param parent
     */
    public FindReplaceController(WorkspaceModel workspace, DesktopModel desktop, Component parent)
    {
        // required args
        Validator.nonnull(workspace);
        Validator.nonnull(desktop);
        Validator.nonnull(parent);
        
        // holder for data model to read and write data
        this.dt = desktop;
        
        // holder for parent
        this.parent = parent;
    }
    
    /**
     * Set view in controller for updates when Data Model is modified
     * 
     * @param dtView
     */
    public void setView(DesktopView dtView)
    {
        // required params
        Validator.nonnull(dtView);
        
        this.dtView = dtView;
    }
    
    /**
     * Handle find operation
     */
    public void find()
    {
        // only one find dialog allowed open at a time - others should pre-load search criteria
        if (!isDialogShowing())
        {
            // create and show dialog
            try
            {
                setDialogShowing(true);
                frDialog = new FindReplaceDialog(this, parent);
            }
            catch (Exception ex)
            {
                setDialogShowing(false);
            }
        }
        else if (getCurrentSelection() != null)
        {
            // put the selected text into the activated dialog
            frDialog.setFindString(getCurrentSelection());
        }
    }
    
    /**
     * Quick search forward from previous search state
     */
    public void findNext()
    {
        EditorResult result = EditorResult.FAILED;
        
        // use current selection as target unless this is the first search since application start
        // or unless the selected string does not match the most recent search history
        if (dt.hasSelection() 
                && getFindHistory().size() > 0
                && getPreviousAction() != null)
        {
            if (getCurrentSelection() != null
                    && getCurrentSelection().equalsIgnoreCase(getFindHistory().get(0)))
            {
                // continue from previous position
                result = ((ScriptEditor) dtView.getInternalFrame(dt.getSelection())
                        .getEditor())
                        .findNext(getCurrentSelection(), 
                                  getPreviousAction().isCaseSensitive(),  
                                  getPreviousAction().isWrapSearch());
            }
        }
        
        // no beep on success
        if (result != EditorResult.OK)
        {
            DialogUtilities.beep();
        }
    }
    
    /**
     * Quick search backward from previous search state
     */
    public void findPrevious()
    {
    	EditorResult result = EditorResult.FAILED;
        
        // use current selection as target unless this is the first search since application start
        // or unless the selected string does not match the most recent search history
        if (dt.hasSelection() 
                && getFindHistory().size() > 0
                && getPreviousAction() != null)
        {
            if (getCurrentSelection() != null
                    && getCurrentSelection().equalsIgnoreCase(getFindHistory().get(0)))
            {
                // continue from previous position
                result = ((ScriptEditor) dtView.getInternalFrame(dt.getSelection())
                        .getEditor())
                        .findPrevious(getCurrentSelection(), 
                                      getPreviousAction().isCaseSensitive(),  
                                      getPreviousAction().isWrapSearch());
            }
        }
        
        // no beep on success
        if (result != EditorResult.OK)
        {
            DialogUtilities.beep();
        }
    }
    
    /*
     * Get the highlighted region of text to be used as a baseline for setting search field
     * as well as continuation points for previous search operation
     */
    public String getCurrentSelection()
    {
        String text = null;
        
        if (dt.hasSelection())
        {
            // return active editor's selection
            text = ((ScriptEditor) dtView.getInternalFrame(dt.getSelection())
                    .getEditor())
                    .getSelectedText();
        }
        
        return text;
    }
    
    /**
     * Query for dialog showing state, needed to prevent multiple dialog instances
     * @return TRUE if dialog is currently showing
     */
    private boolean isDialogShowing()
    {
        return this.isDialogShowing;
    }
    
    /**
     * Set state to indicate if dialog is currently showing, needed to prevent multiple dialog instances
     * @param isDialogShowing
     */
    private void setDialogShowing(boolean isDialogShowing)
    {
        this.isDialogShowing = isDialogShowing;
    }

    /**
     * @return the findHistory
     */
    public ArrayList<String> getFindHistory()
    {
        return findHistory;
    }

    /**
     * @return the replaceHistory
     */
    public ArrayList<String> getReplaceHistory()
    {
        return replaceHistory;
    }

    /**
     * @return the previousAction
     */
    private FindReplaceAction getPreviousAction()
    {
        return previousAction;
    }

    /**
     * @param previousAction the previousAction to set
     */
    private void setPreviousAction(FindReplaceAction previousAction)
    {
        this.previousAction = previousAction;
    }
    
    /**
     * Drive action on data model based on data in populated action command
     * @param actionCommand
     */
    public void setActionCommand(FindReplaceAction actionCommand)
    {
        // only execute if all required data present
        if (actionCommand.isValid())
        {
            // do specified action
            if (actionCommand.getActionCommand() == FindReplaceActionCommand.FIND)
            {
                doFindAction(actionCommand);
            }
            else if (actionCommand.getActionCommand() == FindReplaceActionCommand.REPLACE)
            {
                doReplaceAction(actionCommand);
            }
            else if (actionCommand.getActionCommand() == FindReplaceActionCommand.REPLACE_FIND)
            {
                doReplaceFindAction(actionCommand);
            }
            else if (actionCommand.getActionCommand() == FindReplaceActionCommand.REPLACE_ALL)
            {
                doReplaceAllAction(actionCommand);
            }
            else if (actionCommand.getActionCommand() == FindReplaceActionCommand.CLOSE)
            {
                doCloseAction();
            }
        }
    }

    /**
     * @param actionCommand
     */
    private EditorResult doFindAction(FindReplaceAction actionCommand)
    {
        EditorResult result = EditorResult.FAILED;
        
        // mark this action as the previous action
        setPreviousAction(actionCommand);
        
        // search the active editor for the string
        if (dt.hasSelection())
        {
            DesktopIFrame xIFrame = dtView.getInternalFrame(dt.getSelection());
            
            // search in the requested direction
            if (actionCommand.isSearchForward())
            {
                // search current to end
                result = ((ScriptEditor) xIFrame.getEditor()).findNext(actionCommand.getSearchString(), 
                                                                       actionCommand.isCaseSensitive(),  
                                                                       actionCommand.isWrapSearch());
            }
            else
            {
                // search current to beginning
                result = ((ScriptEditor) xIFrame.getEditor()).findPrevious(actionCommand.getSearchString(), 
                                                                           actionCommand.isCaseSensitive(),  
                                                                           actionCommand.isWrapSearch());
            }
        }

        // do not change focus after action
        actionCommand.setResult(result);
        
        return result;
    }
    
    /**
     * @param actionCommand
     */
    private EditorResult doReplaceAction(FindReplaceAction actionCommand)
    {
        EditorResult result = EditorResult.FAILED;
    
        // mark this action as the previous action
        setPreviousAction(actionCommand);

        // replace in the active editor
        if (dt.hasSelection())
        {
            // replace current selection with the replace string
            result = ((ScriptEditor) dtView.getInternalFrame(dt.getSelection()).getEditor())
                .replaceSelectedText(actionCommand.getSearchString(), 
                                     actionCommand.getReplaceString());
        }
        
        // do not change focus after action
        actionCommand.setResult(result);
        
        return result;
    }
    
    /**
     * @param actionCommand
     */
    private EditorResult doReplaceFindAction(FindReplaceAction actionCommand)
    {
        EditorResult result = EditorResult.FAILED;
    
        // mark this action as the previous action
        setPreviousAction(actionCommand);
        
        result = doReplaceAction(actionCommand);
        if (result == EditorResult.OK)
        {
            // return result of find
            result = doFindAction(actionCommand);
        }
        
        // do not change focus after action
        actionCommand.setResult(result);
        
        return result;
    }
    
    /**
     * @param actionCommand
     */
    private int doReplaceAllAction(FindReplaceAction actionCommand)
    {
        int result = 0;
    
        // mark this action as the previous action
        setPreviousAction(actionCommand);
        
        if (dt.hasSelection())
        {
            result = ((ScriptEditor) dtView.getInternalFrame(dt.getSelection()).getEditor())
                            .replaceAll(actionCommand.getSearchString(), 
                                        actionCommand.getReplaceString(), 
                                        actionCommand.isCaseSensitive());
        }
        
        // do not change focus after action, update count
        actionCommand.setResult((result > 0) ? EditorResult.OK : EditorResult.FAILED);
        actionCommand.setResultCount(result);

        return result;
    }
    
    /**
     * Mark the dialog as closed
     */
    private void doCloseAction()
    {
        // reset open state of dialog
        setDialogShowing(false);
    }
}
