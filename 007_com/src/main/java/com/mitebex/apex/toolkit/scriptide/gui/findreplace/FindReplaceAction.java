package com.mitebex.apex.toolkit.scriptide.gui.findreplace;

import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor.EditorResult;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.FoundationObject;

/**
 * Holder for parameters from Find / Replace dialogs to be passed to controller for execution
 */
public class FindReplaceAction extends FoundationObject
{
    /**
     * The commands a find / replace action can carry out.
     */
    public enum FindReplaceActionCommand
    {
        /** find the next (or previous) occurrence */
        FIND,
        /** replace the selected occurrence */
        REPLACE,
        /** replace the selected occurrence, then find the next one */
        REPLACE_FIND,
        /** replace every occurrence */
        REPLACE_ALL,
        /** close the dialog */
        CLOSE
    }

    /** holder for action command requested by dialog buttons or hotkeys */
    private FindReplaceActionCommand actionCommand = FindReplaceActionCommand.FIND;
    
    /** holder for search string */
    private String searchString = "";
    
    /** holder for replace string */
    private String replaceString = "";
    
    /** options flag for direction of find next */
    private boolean searchForward = true;
    
    /** options flag for case sensitivity of search */
    private boolean caseSensitive = false;
    
    /** options flag for wrap on search */
    private boolean wrapSearch = false;
    
    /** holder for result state */
    private EditorResult result;
    
    /** holder for replaceAll result counter */
    private int resultCount = 0;

    /**
     * default constructor
     */
    public FindReplaceAction() {}
    
    /**
     * constructor with command
     * @param actionCommand
     */
    public FindReplaceAction(FindReplaceActionCommand actionCommand)
    {
        // required args
        Validator.nonnull(actionCommand);
        this.actionCommand = actionCommand;
    }
    
    /**
     * constructor with command, search and replace strings
     * @param actionCommand
     * @param newSearchString
     * @param newReplaceString
     */
    public FindReplaceAction(FindReplaceActionCommand actionCommand, String newSearchString, String newReplaceString)
    {
        // required args
        Validator.nonnull(actionCommand);
        Validator.nonnull(newSearchString);
        this.actionCommand = actionCommand;
        searchString = newSearchString;
        replaceString = newReplaceString;
    }

    /**
     * constructor with all args
     * @param actionCommand
     * @param newSearchString
     * @param newReplaceString
     * @param searchForward
     * @param caseSensitive
     * @param wrapSearch
     */
    public FindReplaceAction(FindReplaceActionCommand actionCommand, String newSearchString, String newReplaceString, 
                             boolean searchForward, boolean caseSensitive, boolean wrapSearch) 
    {
        // required args
        Validator.nonnull(actionCommand);
        Validator.nonnull(newSearchString);
        this.actionCommand = actionCommand;
        searchString = newSearchString;
        replaceString = newReplaceString;
        this.searchForward = searchForward;
        this.caseSensitive = caseSensitive;
        this.wrapSearch = wrapSearch;
    }

    /**
     * get requested command
     * @return the actionCommand
     */
    public FindReplaceActionCommand getActionCommand()
    {
        return actionCommand;
    }

    /**
     * set command to execute
     * @param actionCommand the actionCommand to set
     */
    public void setActionCommand(FindReplaceActionCommand actionCommand)
    {
        Validator.nonnull(actionCommand);
        this.actionCommand = actionCommand;
    }

    /**
     * get text to locate
     * @return Returns the searchString.
     */
    public String getSearchString()
    {
        return searchString;
    }

    /**
     * set text to be located
     * @param searchString The searchString to set.
     */
    public void setSearchString(String searchString)
    {
        Validator.nonnull(searchString);
        this.searchString = searchString;
    }

    /**
     * get replacement text
     * @return Returns the replaceString.
     */
    public String getReplaceString()
    {
        return replaceString;
    }
    
    /**
     * @param replaceString The replaceString to set.
     */
    public void setReplaceString(String replaceString)
    {
        this.replaceString = replaceString;
    }

    /**
     * @return Returns the caseSensitive.
     */
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }
    
    /**
     * @param caseSensitive The caseSensitive to set.
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }
    
    /**
     * @return Returns the searchForward.
     */
    public boolean isSearchForward()
    {
        return searchForward;
    }
    
    /**
     * @param searchForward The searchForward to set.
     */
    public void setSearchForward(boolean searchForward)
    {
        this.searchForward = searchForward;
    }
    
    /**
     * @return Returns the wrapSearch.
     */
    public boolean isWrapSearch()
    {
        return wrapSearch;
    }
    
    /**
     * @param wrapSearch The wrapSearch to set.
     */
    public void setWrapSearch(boolean wrapSearch)
    {
        this.wrapSearch = wrapSearch;
    }

    /**
     * @return TRUE if action is valid to perform
     */
    public boolean isValid()
    {
        boolean isOK = false;
        if (getActionCommand() == FindReplaceActionCommand.CLOSE)
        {
            isOK = true;
        }
        else if (getActionCommand() == FindReplaceActionCommand.FIND)
        {
            // find only requires non null, non zero find field
            if (getSearchString() != null
                    && getSearchString().length() > 0)
            {
                isOK = true;
            }
        }
        else
        {
            // always require search field
            if (getSearchString() != null
                    && getReplaceString() != null
                    && getSearchString().length() > 0)
            {
                isOK = true;
            }
        }
        return isOK;
    }

    /**
     * @return the result
     */
    public EditorResult getResult()
    {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(EditorResult result)
    {
        this.result = result;
    }

    /**
     * @return the resultCount
     */
    public int getResultCount()
    {
        return resultCount;
    }

    /**
     * @param resultCount the resultCount to set
     */
    public void setResultCount(int resultCount)
    {
        this.resultCount = resultCount;
    }
}
