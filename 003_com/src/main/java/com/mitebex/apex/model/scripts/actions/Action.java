/*
 * Builds a serializable action from an ActionTemplate and turns it into script text. The
 * constructor copies the template's name, code and shape, and stores a clone of each template
 * variable by name. generateInvoqScript binds that variable map into a BeanShell Interpreter and
 * evaluates the action's code. It then reads a result variable back and frames it with text from
 * the decoded constant table. clone gets a fresh action with a new id from ActionFactory, and
 * getNextAction works only after setActionContainer.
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

public class Action extends FoundationObject implements Serializable{
	private static final long serialVersionUID = 6622624955089681787L;
	public static final String START_ACTION_ID = "";
	public static final String END_ACTION_ID = "END";
	private String id;
	private String name;
	/**
	 * Null until getVariables first runs; keyed by each variable's own name.
	 */
	private Map<String, ActionVariable> variables;
	private String code;
	private String notes;
	private String templateName;
	private ActionShape shape;
	private Action parentAction;
	private ActionContainer actionContainer;
	
	
	/**
	 * The variable map is created empty on first access, so the guard is true on construction and
	 * the template's variables are copied in. A later template variable whose name matches an
	 * earlier one replaces it in the map.
	 */
	protected Action(ActionTemplate actionTemplate)
	{
		boolean stop = flag;
		setTemplateName(actionTemplate.getName());
		setName(actionTemplate.getName());
		setCode(actionTemplate.getCode());
		setShape(actionTemplate.getShape());
		if (getVariables().isEmpty()) {
			Iterator<ActionVariable> itr = actionTemplate.getVariables()
					.iterator();
			while (itr.hasNext()) {
				ActionVariable av = itr.next();
				av = av.clone();
				getVariables().put(av.getName(), av);
				if (stop) break;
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
	 * Creates the map lazily, so callers never get null; after setVariables(null), the next call
	 * starts a new empty map.
	 */
	public Map<String, ActionVariable> getVariables() {
		if(variables == null){
			variables = new HashMap<String, ActionVariable>();
		}
		return variables;
	}

	public void setVariables(Map<String, ActionVariable> variables) {
		this.variables = variables;
	}

	/**
	 * Steps run in this order: optional header, evaluated fragment, then trailer text. If
	 * evaluation throws, the error is printed to standard output and subScript stays empty, so the
	 * result holds only the header and trailer pieces.
	 */
	public String generateInvoqScript(Interpreter interpreter, boolean includeActionHeader)
	{
			
			StringBuffer script = new StringBuffer();
			if(includeActionHeader)
			{
				script.append(createActionHeaderComments());
			}
			String subScript = "";
	        try {
	        	// The map is bound before eval so the action's code can read its variables through
	        	// that interpreter name.
	        	interpreter.set(strings[9], this.getVariables());
	        	interpreter.eval(this.getCode());
				// Whatever the code left in this interpreter variable is cast to String; a null
				// value leaves subScript null, and StringBuffer.append then writes the text
				// "null".
				subScript = (String) interpreter.get(strings[5]);
			} catch (TargetError e) {
				System.out.println(strings[8]+e.getTarget());
				
			} catch (EvalError e) {
				System.out.println(strings[7]+e);
			}
			
	        
	        script.append(subScript);
	        if(includeActionHeader)
	        {
	        	script.append(strings[6]);
	        	if(flag){
	        		script.append(strings[4]);
	        	}
	        }
	        else
	        {
	        	script.append(strings[4]);
	        }
	        
	        return script.toString();
	}
	
	/**
	 * Joins constant pieces around the id and name in a fixed order; a null id or name appears as
	 * "null".
	 */
	private String createActionHeaderComments()
	{
		StringBuffer comments = new StringBuffer();
		comments.append(strings[1]);
		comments.append(strings[0]);
		comments.append(getId());
		comments.append(strings[2]);
		comments.append(getName());
		comments.append(strings[3]);
		
		return comments.toString();
	}
	
	/**
	 * Delegates to the container set through setActionContainer; with none set, this throws
	 * NullPointerException.
	 */
	public Action getNextAction()
	{
		return getActionContainer().getNextAction(this);
	}

	/**
	 * createAction must know getTemplateName(), or it returns null and the next line fails. The
	 * copy gets a new id, plus code and shape from the template. Its template-built variables are
	 * then overwritten by clones of this action's entries with the same names, and notes are
	 * copied; parent and container are not.
	 */
	@Override
	public Action clone() {
		boolean x = flag;
		Action a = ActionFactory.getInstance().createAction(getTemplateName());
		a.setName(getName());
		
		Iterator<Map.Entry<String, ActionVariable>> vars = getVariables().entrySet().iterator();
		while(vars.hasNext())
		{
			Map.Entry<String, ActionVariable> nextVar = vars.next();
			ActionVariable avClone = nextVar.getValue().clone();
			a.getVariables().put(avClone.getName(), avClone);
			if(x)break;
		}
		a.setNotes(getNotes());
		return a;
	}
	
	private static final String[] strings;
	public static boolean flag;
	
	
	static{
		// Each constant is decoded once at class load; callers index the table by position.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] ss = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			ss[index] = decode(encoded[index]);
		}
		strings = ss;
	}

	// Reverses the XOR encoding applied to the string constants
	private static String decode(String encoded) {
		char[] cs = encoded.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int r;
			switch(i%5){
			case 0:
				r=0x1b;
				break;
			case 1:
				r=0x27;
				break;
			case 2:
				r=0x4c;
				break;
			case 3:
				r=0x14;
				break;
			default:
				r=0x01;
				break;
			}
			cs[i] = (char) (cs[i]^r);
		}
		return new String(cs).intern();
	}
	
}
