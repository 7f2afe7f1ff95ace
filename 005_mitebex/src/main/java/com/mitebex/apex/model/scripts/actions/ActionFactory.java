/*
 * Loads action templates from XML files and creates Action instances from them by name. The
 * singleton's constructor scans assets/resources/actionTemplates, reads each .xml file as CP1252
 * text and parses it with a shared XStream whose aliases map element names to model classes. The
 * parsed templates go into a map keyed by template name. createAction builds IF and WHILE actions
 * directly and all other actions from a stored template, giving each a fresh random UUID.
 * getXstream is public and static, so its alias configuration applies wherever that instance is
 * used.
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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ActionFactory extends FoundationObject {

    //XML aliases used in conversion
    public static final String ACTION                    = "action";
    public static final String ACTION_CONDITION         = "actionCondition";
    public static final String ACTION_TEMPLATE           = "actionTemplate";
    public static final String SCRIPT                   = "script";
    public static final String SCRIPT_PACKAGE           =   "scriptPackage";
    public static final String SCRIPT_PACKAGE_TYPE      = "scriptPackageType";
    public static final String SCRIPT_PACKAGE_VERSION   = "scriptPackageVersion";
    public static final String SCRIPT_PACKAGE_VERSION_STATUS   = "scriptPackageVersionStatus";
    public static final String SCRIPT_TYPE              = "scriptType";
    public static final String STRING_VARIABLE          = "variable";
    public static final String LIST_VARIABLE            = "variableList";
    public static final String ACTION_STRING_VARIABLE      =   "actionStringVariable";
    public static final String ACTION_BOOLEAN_VARIABLE      =   "actionBooleanVariable";
    public static final String ACTION_INTEGER_VARIABLE      =   "actionIntegerVariable";
    public static final String ACTION_FLOAT_VARIABLE      = "actionFloatVariable";
    public static final String ACTION_DATE_TIME_VARIABLE    = "actionDateTimeVariable";
    public static final String ACTION_DROP_DOWN_VARIABLE    = "actionDropDownVariable";
    public static final String ACTION_SCRIPT_VARIABLE       = "actionScriptVariable";
    public static final String ACTION_LIST_VARIABLE     = "actionVariableList";
    public static final String ACTION_VARIABLE_TYPE     = "actionVariableType";


    /**
     * Maps template name to template; adding a template whose name is already present replaces the
     * earlier one, and lookups are case-sensitive.
     */
    private Map<String, ActionTemplate> actionTemplates;

    /**
     * Shared by all instances; getXstream creates it and configures its aliases on first use.
     */
    private static XStream xstream;

    private static ActionFactory instance = null;

    /**
     * The first call builds the factory and so reads every template file; later calls return the
     * same object. If construction throws ModelDataException, instance stays null and the next
     * call tries again.
     */
    public static ActionFactory getInstance() {
        if ( instance == null) {
            instance = new ActionFactory();
        }
        return instance;
    }

    protected ActionFactory() {
        // Grab the action templates from the assets/resources/actionTemplates directory and load
        // them into map.
        File path = new File("assets/resources/actionTemplates/");
        File[] files = new File[0];
        try {
            // The path is relative, so it resolves against the process working directory. A
            // listing failure is wrapped in ModelDataException and aborts construction, and an
            // unreadable template file aborts it too through addActionTemplate(File).
            files = FileUtilities.listFiles(path, ".*\\.xml");
        } catch (IOException e) {
            throw new ModelDataException(e);
        }
        for (File file : files) {
            addActionTemplate(file);
        }
    }

    /**
     * Registers each alias so that XML elements such as actionTemplate deserialize to the matching
     * class, and the same names are used when serializing.
     */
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

    /**
     * Returns an iterator over the loaded action templates.
     */
    public Iterator<ActionTemplate> getActionTemplatesIterator() {
        // The templates are backed by a HashMap, so iteration order is unspecified and need not
        // match the order the files were loaded.
        return getActionTemplates().values().iterator();
    }

    private Map<String, ActionTemplate> getActionTemplates() {
        if( actionTemplates == null) {
            actionTemplates = new HashMap<String, ActionTemplate>();
        }
        return actionTemplates;
    }

    public void addActionTemplate(ActionTemplate template){
        // Stored under the template's own name, replacing any template already registered under
        // it; a null name becomes the map's null key.
        getActionTemplates().put(template.getName(), template);
    }

    public void addActionTemplate(String templateString){
        // The XML root must deserialize to an ActionTemplate; any other root type fails the cast
        // with ClassCastException.
        ActionTemplate template = createActionTemplateFromXML(templateString);
        getActionTemplates().put(template.getName(), template);
    }
    public void addActionTemplate(File path){
        String templateString = "";
        try{
            // Files are decoded as CP1252 whatever the platform default is; a read failure
            // surfaces as ModelDataException.
            templateString = FileUtilities.read(path, "CP1252");
        }
        catch(IOException ioe){
            throw new ModelDataException(ioe);
        }
        addActionTemplate(templateString);
    }

    public Action createAction(String actionTemplateName) {
        Action retAction = null;


        /**
         * Something must be done here so you don't have to scan the map twice. The map will probably need to be changed
         * to a Linked list with the actions in a specific order such as all the actions in the drag and drop box
         * NOT including IF's and Whiles, then IF's first and then While's.
         */
        String id = UUID.randomUUID().toString();
        // IF and WHILE are matched case-insensitively and never consult the template map, so "if"
        // and "If" both yield an IfAction. Every other name needs an exact-case key in the map,
        // and an unknown name returns null rather than throwing. A null name throws
        // NullPointerException here.
        if( actionTemplateName.equalsIgnoreCase("IF")){
            IfAction ifAction = new IfAction();
            ifAction.setId(id);
            retAction = ifAction;
        }
        else{
            if( actionTemplateName.equalsIgnoreCase("WHILE")){
                WhileAction whileAction = new WhileAction();
                whileAction.setId(id);
                retAction = whileAction;
            }
            else{
                // The containsKey guard makes a missing template return null instead of passing
                // null to the Action constructor, which would throw.
                if (getActionTemplates().containsKey(actionTemplateName)) {
                    ActionTemplate template = getActionTemplates().get(actionTemplateName);
                    retAction = new Action(template);
                    retAction.setId(id);
                }
            }
        }
        return retAction;
    }

    public static XStream getXstream() {
        // Created once and configured before it is returned, so every caller sees the aliases.
        if( xstream == null) {
            xstream = new XStream();
            configureAliases(xstream);
        }
        return xstream;
    }

    private ActionTemplate createActionTemplateFromXML(String xmlString){
        // Uses the shared XStream, so the root element names in the template files must match the
        // registered aliases.
        return (ActionTemplate) getXstream().fromXML(xmlString);
    }
}
