/*
 * Declares what a script model offers on top of ActionContainer: editable code, name, notes, type
 * and id, and an ordered list of actions that can be appended or inserted at an index. It also
 * generates script text and metadata and links the script to its package version.
 */
package com.mitebex.apex.model.scripts;

import com.mitebex.apex.model.scripts.actions.Action;
import com.mitebex.apex.model.scripts.actions.ActionContainer;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.Iterator;
import java.util.List;

/**
 * The script interface identifies an InvoqScript as defined by the interpreter layer as well as the metadata
 * of a script contained in the Invoq system.
 */
public interface Script extends ActionContainer {


    public String getCode();

    public void setCode( String code );

    public void setActions( List<Action> list );

    public long getId();

    public void setId( long id );

    public String getName();

    public void setName( String scriptName );

    public String getNotes();

    public void setNotes( String value );

    public ScriptType getType();

    public void setType( ScriptType scriptType );

    public void addAction( Action action );

    public void addAction( Action action, int beforeActionIndex );

    public String generateInvoqScript( boolean useVerbose );

    /**
     * Action.getNextAction delegates here through its ActionContainer, passing itself, so
     * implementations decide which action follows a given one.
     */
    public Action getNextAction( Action action );

    public InvoqScript getInvoqScript();

    public ScriptPackageVersion getScriptPackageVersion();

    public void setScriptPackageVersion( ScriptPackageVersion value );

    public String generateMetaData();

    public Iterator<com.mitebex.apex.model.scripts.actions.Action> getActionIterator();
}
