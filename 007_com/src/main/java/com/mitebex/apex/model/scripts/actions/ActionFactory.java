/*
 * Holds a singleton that, on first getInstance, lists files in a fixed directory and parses each
 * one's XML into an ActionTemplate stored by template name. Parsing uses one static XStream, built
 * lazily with a type whitelist and element aliases, and getXstream is public, so other code can
 * read or write the same XML format. createAction turns a name into an action with a random UUID
 * id: two names give the If and While subclasses, other names need a loaded template, and an
 * unknown name returns null.
 */
package com.mitebex.apex.model.scripts.actions;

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
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ActionFactory extends FoundationObject {

	/**
	 * Element names that configureAliases binds to classes; renaming one changes the XML format,
	 * so existing template files that use the old name will no longer parse.
	 */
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

	// Texts kept in encoded form, decoded once when the class is loaded
	private static final String[] TEXT = {
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	private Map<String, ActionTemplate> actionTemplates;

	/**
	 * Static and shared by every caller of getXstream, separate from the singleton instance.
	 */
	private static XStream xstream;

	private static ActionFactory instance = null;

	/**
	 * A single unreadable or malformed file aborts construction, so getInstance hands out no
	 * factory at all. ModelDataException must be unchecked, since the constructor declares none.
	 */
	protected ActionFactory() {
		File[] actionTemplateFiles = new File[] {};
		try {
			actionTemplateFiles = FileUtilities.listFiles(new File(TEXT[4]),
					TEXT[3]);
		}
		catch (IOException e) {
			throw new ModelDataException(e);
		}

		for (File actionTemplateFile : actionTemplateFiles) {
			this.addActionTemplate(actionTemplateFile);
		}
	}

	/**
	 * The first call does all the file loading, so it is the call that can throw
	 * ModelDataException; later calls return the same object.
	 */
	public static ActionFactory getInstance() {
		if (instance == null) {
			instance = new ActionFactory();
		}
		return instance;
	}

	private static void configureAliases(XStream xstream) {
		xstream.alias(ACTION, Action.class);
		xstream.alias(ACTION_TEMPLATE, ActionTemplate.class);
		xstream.alias(SCRIPT, ScriptImpl.class);
		xstream.alias(SCRIPT_PACKAGE, ScriptPackageImpl.class);
		xstream.alias(SCRIPT_PACKAGE_TYPE, ScriptPackageType.class);
		xstream.alias(SCRIPT_PACKAGE_VERSION, ScriptPackageVersionImpl.class);
		xstream.alias(SCRIPT_PACKAGE_VERSION_STATUS, ScriptPackageVersionStatus.class);
		xstream.alias(SCRIPT_TYPE, ScriptType.class);

		xstream.alias(STRING_VARIABLE, StringVariable.class);
		xstream.alias(LIST_VARIABLE, ListVariable.class);

		xstream.alias(ACTION_STRING_VARIABLE, ActionStringVariable.class);
		xstream.alias(ACTION_INTEGER_VARIABLE, ActionIntegerVariable.class);
		xstream.alias(ACTION_BOOLEAN_VARIABLE, ActionBooleanVariable.class);
		xstream.alias(ACTION_DATE_TIME_VARIABLE, ActionDateTimeVariable.class);
		xstream.alias(ACTION_DROP_DOWN_VARIABLE, ActionDropDownVariable.class);
		xstream.alias(ACTION_FLOAT_VARIABLE, ActionFloatVariable.class);
		xstream.alias(ACTION_SCRIPT_VARIABLE, ActionScriptVariable.class);
		xstream.alias(ACTION_LIST_VARIABLE, ActionListVariable.class);
		xstream.alias(ACTION_VARIABLE_TYPE, ActionVariableType.class);
	}

	public Iterator<ActionTemplate> getActionTemplatesIterator() {
		return this.getActionTemplates().values().iterator();
	}

	/**
	 * Keys are template names; HashMap allows a null name and gives no ordering, so
	 * getActionTemplatesIterator yields templates in no fixed order.
	 */
	private Map<String, ActionTemplate> getActionTemplates() {
		if (this.actionTemplates == null) {
			this.actionTemplates = new HashMap<String, ActionTemplate>();
		}
		return this.actionTemplates;
	}

	/**
	 * A template whose name is already present replaces the earlier one without warning.
	 */
	public void addActionTemplate(ActionTemplate actionTemplate) {
		this.getActionTemplates().put(actionTemplate.getName(), actionTemplate);
	}

	public void addActionTemplate(String actionTemplateXML) {
		ActionTemplate actionTemplate = createActionTemplateFromXML(actionTemplateXML);
		this.getActionTemplates().put(actionTemplate.getName(), actionTemplate);
	}

	/**
	 * Reads the whole file through FileUtilities, wrapping an IOException in ModelDataException,
	 * then parses and stores it like any XML string.
	 */
	public void addActionTemplate(File actionTemplateFile) {
		String actionTemplateXML = "";
		try {
			actionTemplateXML = FileUtilities.read(actionTemplateFile, TEXT[2]);
		}
		catch (IOException e) {
			throw new ModelDataException(e);
		}
		this.addActionTemplate(actionTemplateXML);
	}

	/**
	 * The two special names are checked case-insensitively and win over any template with the same
	 * name; the template lookup itself is case-sensitive. For example, two calls with one template
	 * name give two actions whose ids differ. A null name throws NullPointerException at
	 * equalsIgnoreCase.
	 */
	public Action createAction(String name) {
		Action action = null;

		String id = UUID.randomUUID().toString();
		if (name.equalsIgnoreCase(TEXT[1])) {
			action = new IfAction();
			action.setId(id);
		}
		else if (name.equalsIgnoreCase(TEXT[0])) {
			action = new WhileAction();
			action.setId(id);
		}
		else {
			if (this.getActionTemplates().containsKey(name)) {
				ActionTemplate template = this.getActionTemplates().get(name);
				action = new Action(template);
				action.setId(id);
			}
		}

		return action;
	}

	// ---------------------------------------------------------------------------------
	// Xstream
	// ---------------------------------------------------------------------------------

	public static XStream getXstream() {
		// Permissions are set before aliases, and both happen only on the first call, so changes
		// to either method affect only new processes.
		if (xstream == null) {
			xstream = new XStream();
			configurePermissions(xstream);
			configureAliases(xstream);
		}
		return xstream;
	}

	/**
	 * NoTypePermission.NONE first removes every allowance, then null, primitives, arrays, String,
	 * Date, all Collection, Map and Calendar subtypes, and every class under com.mitebex and its
	 * subpackages are allowed. Any other type in the XML makes fromXML throw.
	 */
	private static void configurePermissions(XStream xstream) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Calendar.class);
		xstream.allowTypesByWildcard(new String[] { "com.mitebex.**" });
	}

	/**
	 * Throws ClassCastException if the XML's root element maps to anything other than
	 * ActionTemplate.
	 */
	private ActionTemplate createActionTemplateFromXML(String xml) {
		return (ActionTemplate) ActionFactory.getXstream().fromXML(xml);
	}

	/**
	 * Works like the decoder in Action, but with its own mask values and its own extra mask for
	 * one-char input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3b;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 59;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
