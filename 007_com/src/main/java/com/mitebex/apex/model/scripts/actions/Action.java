/*
 * Models one script step created from an action template and turns it into script text. The
 * constructor copies the template's name, code and shape and fills the variable map.
 * generateInvoqScript binds that map into a caller-supplied BeanShell Interpreter, runs the
 * action's own code there and reads back the text that code produced, with optional header and
 * trailer text around it. getNextAction asks the ActionContainer given through setActionContainer,
 * and clone builds a fresh action through the ActionFactory singleton.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.mitebex.apex.model.scripts.actions.variables.ActionVariable;
import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Action extends FoundationObject implements Serializable {
	private static final long serialVersionUID = 6622624955089681787L;

	public static final String START_ACTION_ID = "";
	public static final String END_ACTION_ID = "END";

	// Texts kept in encoded form, decoded once when the class is loaded
	private static final String[] TEXT = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	private String id;
	private String name;
	private Map<String, ActionVariable> variables;
	private String code;
	private String notes;
	private String templateName;
	private ActionShape shape;
	private Action parentAction;
	private ActionContainer actionContainer;

	/**
	 * Each template variable goes through clone() and is keyed by the clone's name, so a later
	 * variable with the same name replaces an earlier one. Calling setShape before the variables
	 * are filled means only the shape reference is shared with the template.
	 */
	protected Action(ActionTemplate template) {
		this.setTemplateName(template.getName());
		this.setName(template.getName());
		this.setCode(template.getCode());
		this.setShape(template.getShape());

		if (this.getVariables().isEmpty()) {
			for (ActionVariable variable : template.getVariables()) {
				ActionVariable clone = variable.clone();
				this.getVariables().put(clone.getName(), clone);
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
		return actionContainer;
	}

	/**
	 * Creates the map on first use, so this never returns null; after setVariables(null) the next
	 * call starts a new empty map.
	 */
	public Map<String, ActionVariable> getVariables() {
		if (variables == null) {
			variables = new HashMap<String, ActionVariable>();
		}
		return variables;
	}

	public void setVariables(Map<String, ActionVariable> variables) {
		this.variables = variables;
	}

	/**
	 * Mutates the passed interpreter by setting a variable in it, so any later use of the same
	 * interpreter sees that binding. Header text goes before the generated code only when
	 * addHeaderComments is true, and one of two trailers always follows it.
	 */
	public String generateInvoqScript(Interpreter interpreter, boolean addHeaderComments) {
		StringBuffer actionCode = new StringBuffer();

		if (addHeaderComments) {
			String header = createActionHeaderComments();
			actionCode.append(header);
		}

		String code = "";
		try {
			// The action's code runs with this action's variable map visible under a fixed name
			// and must leave its result, as a String, in a second named variable; a non-String
			// result fails the cast with ClassCastException.
			interpreter.set(TEXT[5], this.getVariables());
			interpreter.eval(getCode());
			code = (String) interpreter.get(TEXT[4]);
		} catch (TargetError e) {
			System.out.println(TEXT[8] + e.getTarget());
			throw new IllegalStateException(e);
		} catch (EvalError e) {
			System.out.println(TEXT[7] + e);
			// Both failures are rethrown unchecked, so callers need no throws clause but lose any
			// partial output.
			throw new IllegalStateException(e);
		}

		actionCode.append(code);

		if (addHeaderComments) {
			actionCode.append(TEXT[6]);
		}
		else {
			actionCode.append(TEXT[9]);
		}
		
		return actionCode.toString();
	}

	/**
	 * Puts the action's id and then its name between fixed text pieces, taken from the TEXT table
	 * in the order 1, 0, 3 and 2.
	 */
	private String createActionHeaderComments() {
		StringBuffer headerComment = new StringBuffer();
		headerComment.append(TEXT[1]);
		headerComment.append(TEXT[0]);
		headerComment.append(this.getId());
		headerComment.append(TEXT[3]);
		headerComment.append(this.getName());
		headerComment.append(TEXT[2]);
		return headerComment.toString();
	}

	/**
	 * Throws NullPointerException if setActionContainer was never called; which action comes next
	 * is decided by the container.
	 */
	public Action getNextAction() {
		return this.getActionContainer().getNextAction(this);
	}

	/**
	 * The clone gets a new UUID id from createAction, and its code and shape come from the
	 * template again. Parent and container are not copied. createAction has already put in the
	 * template's variables, so the loop replaces those with clones of this action's variables of
	 * the same name, and template variables that this action lacks stay in the clone.
	 */
	@Override
	public Action clone() {
		Action clone = ActionFactory.getInstance().createAction(this.getTemplateName());
		clone.setName(this.getName());

		for (Map.Entry<String, ActionVariable> entry : this.getVariables().entrySet()) {
			ActionVariable variable = entry.getValue();
			clone.getVariables().put(variable.getName(), variable.clone());
		}

		clone.setNotes(this.getNotes());

		return clone;
	}

	/**
	 * XORs each char with a mask chosen by its index mod 5. A one-char input is XORed once more
	 * before the loop. Results are interned, so equal texts share one String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5b;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 69;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
