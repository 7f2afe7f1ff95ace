/*
 * A bean with a name, description, code text, shape and a list of ActionVariable objects; only the
 * variable list has logic, and it recreates itself whenever it is found null.
 */
package com.mitebex.apex.model.scripts.actions;

import com.mitebex.apex.model.scripts.actions.variables.ActionVariable;
import java.util.ArrayList;
import java.util.List;

/**
 * The template an action of the script editor is created from: its name, the script code it
 * generates, the shape it is drawn with and the variables it starts with. Templates are read from
 * XML files.
 */
public class ActionTemplate {

    private String name;
    private String description;
    private String code;
    private ActionShape shape;
    /**
     * Starts non-null, but setVariables accepts null, which is why both getVariables and
     * addVariable check before use.
     */
    private List<ActionVariable> variables = new ArrayList<ActionVariable>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ActionShape getShape() {
        return shape;
    }

    public void setShape(ActionShape shape) {
        this.shape = shape;
    }

    /**
     * Never null: a template read from XML without variables gets an empty list.
     */
    public List<ActionVariable> getVariables() {
        // Returns the live list, not a copy, so adding to it changes this template.
        if (variables == null) {
            variables = new ArrayList<ActionVariable>();
        }
        return variables;
    }

    public void setVariables(List<ActionVariable> variables) {
        // Keeps the caller's list itself, so later changes to that list show here.
        this.variables = variables;
    }

    public void addVariable(ActionVariable variable) {
        // Without this check, an addVariable after setVariables(null) would throw
        // NullPointerException.
        if (variables == null) {
            variables = new ArrayList<ActionVariable>();
        }
        variables.add(variable);
    }
}
