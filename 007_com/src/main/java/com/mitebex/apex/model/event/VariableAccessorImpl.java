/*
 * Base class for objects that hold a lazily created list of Variable values and a lazily built id.
 * Subclasses must supply the id prefix and may override generateUniqueId and createVariableList to
 * change the id suffix or the list type. The id is built from prefix plus suffix on the first
 * getId call, unless setId was called first.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.component.variables.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class VariableAccessorImpl extends TelviRoObject implements VariableAccessor
{
    private List<Variable> variables;
    private String id;

    public Iterator<Variable> getVariables()
    {
        return getVariableList().iterator();
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Builds the id on first call and caches it, so later calls return the same value; a value set
     * through setId is returned unchanged.
     */
    public String getId()
    {
        if (id == null)
        {
            id = createId();
        }

        return id;
    }

    protected String createId()
    {
        StringBuilder idBuffer = new StringBuilder(256).append(getIdPrefix()).append(generateUniqueId());

        return idBuffer.toString();
    }

    protected String generateUniqueId()
    {
        return "";
    }

    protected abstract String getIdPrefix();

    protected List<Variable> createVariableList()
    {
        return new ArrayList<Variable>();
    }

    protected void add(Variable variable)
    {
        getVariableList().add(variable);
    }

    /**
     * Synchronized so that concurrent first calls create only one list; both add and getVariables
     * reach the list through here.
     */
    private synchronized List<Variable> getVariableList()
    {
        if (variables == null)
        {
            variables = createVariableList();
        }

        return variables;
    }

}
