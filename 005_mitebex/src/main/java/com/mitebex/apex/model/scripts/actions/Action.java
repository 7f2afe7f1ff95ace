/*
 * Models one step of a script, built from an ActionTemplate whose name, code, shape and variables
 * it copies. Its code is BeanShell source: generateInvoqScript hands the action's variables to an
 * interpreter, evaluates the code and collects the text the code leaves in invoqScript, optionally
 * framed by header and end comments. Navigation to the following step goes through the
 * ActionContainer that owns the action. clone rebuilds a copy through ActionFactory from the same
 * template.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.mitebex.apex.model.scripts.actions.variables.ActionVariable;
import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Action extends FoundationObject implements Serializable {
    private static final long serialVersionUID = 6622624955089681787L;

    private String id;
    private String name;
    private Map<String, ActionVariable> variables;
    public static final String START_ACTION_ID     = "START";
    public static final String END_ACTION_ID       = "END";

    private String code;
    private String notes;

    private String templateName;
    private ActionShape shape;
    private Action parentAction;
    /**
     * Must be set before getNextAction is called, since that method dereferences it.
     */
    private ActionContainer actionContainer;// Script or an ActionContainer


    /**
     * clone looks the template up again by templateName, so changing templateName afterwards can
     * make clone find no template.
     */
    protected Action(ActionTemplate actionTemplate) {
        this.setTemplateName(actionTemplate.getName());
        this.setName(actionTemplate.getName());
        this.setCode(actionTemplate.getCode());
        this.setShape(actionTemplate.getShape());

        //does the actionInstance not have any variables? -> set variables
        if (this.getVariables().isEmpty()) {
            // clone variables from the template so we don't modify the master template variable.
            for (ActionVariable templateVariable : actionTemplate.getVariables()) {
                ActionVariable newVariable = templateVariable.clone();
                // Keying by the copy's own name means that when two template variables share a
                // name, only the later one is kept.
                this.getVariables().put(newVariable.getName(), newVariable);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ActionShape getShape() {
        return shape;
    }

    public void setShape(ActionShape shape) {
        this.shape = shape;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Action getParentAction() {
        return parentAction;
    }

    public void setParentAction(Action parentAction) {
        this.parentAction = parentAction;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setActionContainer(ActionContainer actionContainer) {
        this.actionContainer = actionContainer;
    }

    private ActionContainer getActionContainer() {
        return this.actionContainer;
    }

    /**
     * Never returns null: a missing map, including one cleared with setVariables(null), is
     * replaced by a new empty HashMap, and callers mutate the returned map directly.
     */
    public Map<String, ActionVariable> getVariables() {
        if (variables == null) {
            this.variables = new HashMap<String, ActionVariable>();
        }
        return this.variables;
    }

    public void setVariables(Map<String, ActionVariable> variables) {
        this.variables = variables;
    }

    /**
     * Generates The script for InvoqScript
     *
     * @param interpreter the interpreter that contain variable and action definitions to be used as constants.
     * @param useVerbose use comments (descriptions) with the action
     * @return the generated script.
     */
    public String generateInvoqScript(final Interpreter interpreter, final boolean useVerbose) {
        // Output is the optional header, then the evaluated text, then an end marker when verbose
        // or a blank line otherwise; for example, verbose gives "#----ACTION ID:<id>
        // NAME:<name>----#\n" + text + "\n#----Action END----#\n".
        StringBuffer actionBuffer = new StringBuffer();
        if (useVerbose) {
            actionBuffer.append(createActionHeaderComments());
        }
        String invoqScript = "";
        try {
            // The action's code sees its variable map under the name variables and must assign its
            // output to invoqScript; a non-String value there fails the cast with
            // ClassCastException. The interpreter is supplied by the caller, so bindings from
            // earlier evaluations on it remain.
            interpreter.set("variables", this.getVariables());
            interpreter.eval(this.getCode());
            invoqScript = (String) interpreter.get("invoqScript");

        } catch (TargetError e) {
            // The script or code called by the script threw an exception
            System.out.println( "The script or code called by the script threw an exception: " + e.getTarget() );
            // TargetError is a subclass of EvalError, so it must be caught first to report
            // exceptions thrown by the evaluated code apart from evaluation failures. Both cases
            // abort generation with IllegalStateException carrying the cause.
            throw new IllegalStateException("Action " + this.getName() + " threw an exception while generating its script", e);
        } catch (EvalError e) {
            // There was an error in evaluating the script.
            System.out.println( "There was an error in evaluating the script:" + e);
            throw new IllegalStateException("Action " + this.getName() + " could not be evaluated while generating its script", e);
        }
        actionBuffer.append(invoqScript);
        if (useVerbose) {
            actionBuffer.append("\n#----Action END----#\n");
        } else {
            actionBuffer.append("\n\n");
        }
        return actionBuffer.toString();
    }

    private String createActionHeaderComments() {
        StringBuffer commentBuffer = new StringBuffer();
        commentBuffer.append("#----");
        commentBuffer.append("ACTION ID:");
        commentBuffer.append(this.getId());
        commentBuffer.append(" NAME:");
        commentBuffer.append(this.getName());
        commentBuffer.append("----#\n");
        return commentBuffer.toString();
    }

    public Action getNextAction() {
        return this.getActionContainer().getNextAction(this);
    }

    @Override
    public Action clone() {
        // The copy comes from ActionFactory, so it gets a new random id, takes its code and shape
        // from the currently loaded template, and has no parent or container. If no template of
        // that name is loaded, the factory returns null and setName throws NullPointerException.
        Action clone = ActionFactory.getInstance().createAction( this.getTemplateName() );
        clone.setName(this.getName());
        //Clone the variable map
        Iterator<Map.Entry<String, ActionVariable>> itr = this.getVariables().entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, ActionVariable> nxt = itr.next();
            ActionVariable var = nxt.getValue();
            // Each variable is cloned and overwrites the same-named variable the factory copied
            // from the template, so edited values carry over while variables found only in the
            // template stay.
            clone.getVariables().put(var.getName() , var.clone());
        }
        clone.setNotes(this.getNotes());

        return clone;
    }
}
