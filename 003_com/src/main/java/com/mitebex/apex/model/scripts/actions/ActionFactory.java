/*
 * Provides one shared factory, built on first use, that loads ActionTemplates from XML and creates
 * Actions from them. Its constructor lists the files in a directory that match a filter, both
 * taken from the decoded constant table, and reads each file. Each file's text is deserialized
 * through a shared XStream configured with aliases for the model classes, and the result is stored
 * by template name. createAction checks two reserved names first, falling back to a stored
 * template, and gives each new action a random UUID as its id. I/O failures surface as
 * ModelDataException.
 */
package com.mitebex.apex.model.scripts.actions;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.actions.variables.ActionBooleanVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionDateTimeVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionDropDownVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionFloatVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionIntegerVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionListVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionScriptVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionStringVariable;
import com.mitebex.apex.model.scripts.actions.variables.ActionVariableType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.variables.ListVariable;
import com.mitebex.foundation.component.variables.StringVariable;
import com.mitebex.foundation.utility.FileUtilities;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ActionFactory extends FoundationObject {
	public static final String ACTION = "action";
	public static final String ACTION_CONDITION = "actionCondition";
	public static final String ACTION_TEMPLATE = "actionTemplate";
	public static final String SCRIPT = "script";
	public static final String SCRIPT_PACKAGE = "scriptPackage";
	public static final String SCRIPT_PACKAGE_TYPE = "scriptPackageType";
	public static final String SCRIPT_PACKAGE_VERSION = "scriptPackageVersion";
	public static final String SCRIPT_PACKAGE_VERSION_STATUS = "scriptPackageVersionStatus";
	public static final String SCRIPT_TYPE = "scriptType";
	public static final String STRING_VARIABLE = "variable";
	public static final String LIST_VARIABLE = "variableList";
	public static final String ACTION_STRING_VARIABLE = "actionStringVariable";
	public static final String ACTION_BOOLEAN_VARIABLE = "actionBooleanVariable";
	public static final String ACTION_INTEGER_VARIABLE = "actionIntegerVariable";
	public static final String ACTION_FLOAT_VARIABLE = "actionFloatVariable";
	public static final String ACTION_DATE_TIME_VARIABLE = "actionDateTimeVariable";
	public static final String ACTION_DROP_DOWN_VARIABLE = "actionDropDownVariable";
	public static final String ACTION_SCRIPT_VARIABLE = "actionScriptVariable";
	public static final String ACTION_LIST_VARIABLE = "actionVariableList";
	public static final String ACTION_VARIABLE_TYPE = "actionVariableType";
	/**
	 * Keyed by template name, so a later template with the same name replaces the earlier one.
	 */
	private Map<String,ActionTemplate> actionTemplates;
	/**
	 * Shared by all callers and built once by getXstream.
	 */
	private static XStream xstream;
	private static ActionFactory instance;
	
	/**
	 * If listing throws, ModelDataException ends construction, so getInstance throws and leaves
	 * instance null. A file that fails to read ends the loop the same way.
	 */
	protected ActionFactory()
	{
		boolean stop = Action.flag;
		File files = new File(strings[4]);
		File[] xmlFiles={};
	    try {
	    	xmlFiles=FileUtilities.listFiles(files, strings[3]);
	    }
	    catch (IOException ioe) {
	        throw new ModelDataException(ioe);
	    }
	    for(File file: xmlFiles)
	    {
	    	addActionTemplate(file);
	    	if(stop)
	    	{
	    		TelviRoObject.z=!TelviRoObject.z;
	    		break;
	    	}
	    }
	}
	
	/**
	 * Builds the factory on the first call and returns that same object afterwards; after a failed
	 * construction, the next call tries again.
	 */
	public static ActionFactory getInstance()
	{
		if(instance==null)
		{
			instance = new ActionFactory();
		}
		return instance;
	}
	
	/**
	 * Maps XML element names to classes, so a template file's root element must be the
	 * actionTemplate alias. Otherwise the cast in createActionTemplateFromXML fails.
	 */
	private static void configureAliases(XStream xs) {
		xs.alias(ACTION, Action.class);
		xs.alias(ACTION_TEMPLATE, ActionTemplate.class);
		xs.alias(SCRIPT, ScriptImpl.class);
		xs.alias(SCRIPT_PACKAGE, ScriptPackageImpl.class);
		xs.alias(SCRIPT_PACKAGE_TYPE, ScriptPackageType.class);
		xs.alias(SCRIPT_PACKAGE_VERSION, ScriptPackageVersionImpl.class);
		xs.alias(SCRIPT_PACKAGE_VERSION_STATUS, ScriptPackageVersionStatus.class);
		xs.alias(SCRIPT_TYPE, ScriptType.class);
		xs.alias(STRING_VARIABLE, StringVariable.class);
		xs.alias(LIST_VARIABLE, ListVariable.class);
		xs.alias(ACTION_STRING_VARIABLE, ActionStringVariable.class);
		xs.alias(ACTION_INTEGER_VARIABLE, ActionIntegerVariable.class);
		xs.alias(ACTION_BOOLEAN_VARIABLE, ActionBooleanVariable.class);
		xs.alias(ACTION_DATE_TIME_VARIABLE, ActionDateTimeVariable.class);
		xs.alias(ACTION_DROP_DOWN_VARIABLE, ActionDropDownVariable.class);
		xs.alias(ACTION_FLOAT_VARIABLE, ActionFloatVariable.class);
		xs.alias(ACTION_SCRIPT_VARIABLE, ActionScriptVariable.class);
		xs.alias(ACTION_LIST_VARIABLE, ActionListVariable.class);
		xs.alias(ACTION_VARIABLE_TYPE, ActionVariableType.class);
		
	}
	
	public Iterator<ActionTemplate> getActionTemplatesIterator()
	{
		return getActionTemplates().values().iterator();
	}
	
	private Map<String, ActionTemplate> getActionTemplates() {
		if(actionTemplates==null)
		{
			actionTemplates = new HashMap<String, ActionTemplate>();
		}
		return actionTemplates;
	}
	
	public void addActionTemplate(ActionTemplate actionTemplate)
	{
		getActionTemplates().put(actionTemplate.getName(), actionTemplate);
	}

	/**
	 * Parses with the shared XStream before storing, so malformed XML throws and nothing is added.
	 */
	public void addActionTemplate(String xmlRepresentation) 
	{
		ActionTemplate action = createActionTemplateFromXML(xmlRepresentation);
		getActionTemplates().put(action.getName(), action);
	}
	/**
	 * Reads the whole file with the first constant passed to FileUtilities.read, wrapping
	 * IOException as ModelDataException before parsing.
	 */
	public void addActionTemplate(File file) 
	{
		String templateXML = "";
		try {
			templateXML = FileUtilities.read(file,strings[0]);
		}
		catch (IOException ioe) {
			throw new ModelDataException(ioe);
		}
		addActionTemplate(templateXML);
	}
	
	/**
	 * The two reserved names are matched ignoring case and win over any template of the same name,
	 * while the template lookup is case-sensitive. An unknown name returns null. Each created
	 * action gets a fresh random UUID as its id.
	 */
	public Action createAction(String name) {
		Action a = null;
		String actionId = UUID.randomUUID().toString();
		if (name.equalsIgnoreCase(strings[1])) {
			IfAction ifAction = new IfAction();
			ifAction.setId(actionId);
			a = ifAction;
		} else if (name.equalsIgnoreCase(strings[2])) {
			WhileAction whileAction = new WhileAction();
			whileAction.setId(actionId);
			a = whileAction;
		} else
			if (getActionTemplates().containsKey(name)){
				ActionTemplate actionTemplate = getActionTemplates().get(name);
				// The Action constructor is protected, so creation goes through this same-package
				// factory.
				a = new Action(actionTemplate);
				a.setId(actionId);
			}
		return a;
	}
	
	/**
	 * Applies XStream's default security and then permits types under the com.mitebex packages by
	 * wildcard, so the aliased model classes can be deserialized. Aliases are registered only on
	 * the first call.
	 */
	public static XStream getXstream()
	{
		if(xstream==null){
			xstream = new XStream();
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] { "com.mitebex.**" });
			configureAliases(xstream);
		}
		return xstream;
	}
	private ActionTemplate createActionTemplateFromXML(String xmlRepresentation){
		XStream xtr = getXstream();
		return (ActionTemplate) xtr.fromXML(xmlRepresentation);
	}
	

	
	private static final String[] strings;

	static {
		// Decodes the constants in place by position and then sets instance to null, so the
		// singleton is always built lazily by getInstance.
		String[] encoded = { "", "", "", "", "" };
		String[] ss = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			ss[index] = decode(encoded[index]);
		}
		strings = ss;
		instance = null;
	}

	// Reverses the XOR encoding applied to the string constants
	private static String decode(String encoded) {
		char[] cs = encoded.toCharArray();
		for (int j = 0; j < cs.length; j++) {
			int re;
			switch (j % 5) {
			case 0:
				re = 0x78;
				break;
			case 1:
				re = 0x1c;
				break;
			case 2:
				re = 0x06;
				break;
			case 3:
				re = 0x39;
				break;
			default:
				re = 0x3e;
			}
			cs[j] = (char) (cs[j] ^ re);
		}
		return new String(cs).intern();
	}
}
