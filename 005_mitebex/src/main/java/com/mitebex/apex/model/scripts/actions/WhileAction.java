package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

import java.util.Iterator;

/**
 * A single "while" block action that contains a conditional expression and a set of "true" actions
 * to be performed.
 */
public class WhileAction
    extends ConditionalAction {

    /**
     * Serialized version with UID.
     */
    private static final long serialVersionUID = -1637625736076449384L;

    /**
     * Template variable name for the "conditional expression".
     */
    public static final String CONDITIONAL_EXPRESSION = "%%CONDITIONAL_EXPRESSION%%";

    /**
     * Template variable name for the "true actions".
     */
    public static final String TRUE_ACTIONS = "%%TRUE_ACTIONS%%";

    /**
     * Template for the action script.
     */
    public static final String WHILE_SCRIPT_TEMPLATE = "WHILE ( " + CONDITIONAL_EXPRESSION + " ) \n"
        + "  " + TRUE_ACTIONS + "\nENDWHILE\n";

    /**
     * Name of the action, displayed to the user.
     */
    public static final String actionName = "WHILE";

    /**
     * Encoded text pieces for the header comments (0-3) and the indentation (4).
     */
    private static final String[] TEXT = { decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Constructor.
     */
    public WhileAction() {
        super(createWhileTemplate());
        this.setLoop(true);
    }

    /**
     * Decodes a text stored XOR-encoded with a repeating five value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates the WHILE Action Template structure.
     */
    private static ActionTemplate createWhileTemplate() {
        ActionTemplate template = new ActionTemplate();
        template.setCode(WHILE_SCRIPT_TEMPLATE);
        template.setName(actionName);
        template.setShape(ActionShape.DIAMOND);

        return template;
    }

    /**
     * This method generates the InvoqScript for this action
     */
    @Override
    public String generateInvoqScript(Interpreter scriptInterpreter, boolean withComments) {
        StringBuffer actionScript = new StringBuffer();

        // append the header comment
        if (withComments) {
            actionScript.append(createActionHeaderComments());
        }

        // Get the main loop scripts started..
        String loopScript = mergeConditionalExpression(WHILE_SCRIPT_TEMPLATE);

        // put the actions into the loop
        loopScript = mergeTrueActions(scriptInterpreter, withComments, loopScript);

        actionScript.append(loopScript);

        return actionScript.toString();
    }

    /**
     * This method merges the condition expression into the resulting script.
     */
    private String mergeConditionalExpression(String sScriptTemplate) {
        return sScriptTemplate.replace(CONDITIONAL_EXPRESSION, this.getConditionExpression());
    }

    /**
     * This method merges all the "true actions" into the resulting script
     */
    private String mergeTrueActions(Interpreter action_interpreter, boolean withComments,
        String sScriptTemplate) {

        String sCode = this.generateTrueActionScript(action_interpreter, withComments);
        return sScriptTemplate.replace(TRUE_ACTIONS, sCode);
    }

    /**
     * Generates the script of the loop body, indented so that it is properly nested within the
     * while block.
     */
    private String generateTrueActionScript(Interpreter action_interpreter, boolean withComments) {
        StringBuffer sb = new StringBuffer();
        Iterator<Action> iter = this.getTrueActionIterator();
        while (iter.hasNext()) {
            Action trueAction = iter.next();
            sb.append(indentScript(trueAction.generateInvoqScript(action_interpreter, withComments)));
        }
        return sb.toString();
    }

    /**
     * Creates the comments that will appear in the head of the action in the code.
     */
    private String createActionHeaderComments() {
        StringBuffer sb = new StringBuffer();
        sb.append(TEXT[1] + TEXT[2]);
        sb.append(this.getId());
        sb.append(TEXT[0] + this.getName() + TEXT[3]);
        return sb.toString();
    }

    private String indentScript(String script) {
        return script.replace("\n", TEXT[4]);
    }

    /**
     * Creates and returns a complete copy of the object.
     */
    @Override
    public WhileAction clone() {
        WhileAction newAction = new WhileAction();
        newAction.setName(this.getName());
        newAction.setNotes(this.getNotes());
        newAction.setConditionExpression(this.getConditionExpression());
        return newAction;
    }

}
