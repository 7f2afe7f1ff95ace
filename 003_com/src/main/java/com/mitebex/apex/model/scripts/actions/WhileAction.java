/*
 * Generates the script text for a loop action by filling a fixed WHILE template that has two
 * placeholders. The condition placeholder takes the condition expression. The true-actions
 * placeholder takes the scripts of the nested true-branch actions, each generated recursively and
 * re-indented. When comments are requested, a header built from the action's id and name goes
 * before the loop. The constructor gives ConditionalAction this template and marks the action as a
 * loop.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

import java.util.Iterator;

public class WhileAction extends ConditionalAction {

    /**
     * The placeholder is replaced by the condition expression before any nested scripts are
     * merged, so this exact text inside a nested action's output stays as it is.
     */
    public static final String         CONDITIONAL_EXPRESSION  = "%%CONDITIONAL_EXPRESSION%%";
    public static final String         TRUE_ACTIONS            = "%%TRUE_ACTIONS%%";

    /**
     * Example: with condition "x < 3" and no true actions, the two replacements give "WHILE ( x <
     * 3 ) \n  \nENDWHILE\n".
     */
    public static final String         WHILE_SCRIPT_TEMPLATE   = "WHILE ( " + CONDITIONAL_EXPRESSION + " ) \n  " + TRUE_ACTIONS + "\nENDWHILE\n";

    private static final long          serialVersionUID        = -1637625736076449384L;

    public static final String         actionName              = "WHILE";

    /**
     * Holds five entries. Indexes 1, 4, 3 and 2 surround the id and the name in the header
     * comment, and index 0 replaces every newline in a nested action's script.
     */
    private static final String[]      headerStrings;

    // Decodes the encoded string table.
    static {
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] current = buffer;
                    int offset = position;
                    while (true) {
                        char ch = current[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 101;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 103;
                                break;
                            case 3:
                                key = 44;
                                break;
                            default:
                                key = 9;
                                break;
                        }
                        current[offset] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentCase) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        headerStrings = decoded;
    }

    /**
     * The template comes from a static helper because the super call has to run before anything
     * else in the constructor; setLoop(true) is applied afterwards.
     */
    public WhileAction() {
        super(createWhileTemplate());
        setLoop(true);
    }

    /**
     * Gives the shared template its code, its name and the DIAMOND shape; a new instance is built
     * for each constructed action.
     */
    private static ActionTemplate createWhileTemplate() {

        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setCode(WHILE_SCRIPT_TEMPLATE);
        actionTemplate.setName(actionName);
        actionTemplate.setShape(ActionShape.DIAMOND);

        return actionTemplate;

    }

    @Override
    public String generateInvoqScript(Interpreter interpreter, boolean addComments) {
        StringBuffer invoqScript = new StringBuffer();
        if (addComments)
            invoqScript.append(createActionHeaderComments());

        String whileScript = WHILE_SCRIPT_TEMPLATE;
        // The condition is merged first, so placeholder text that appears inside the nested
        // actions' scripts is not replaced with the condition.
        whileScript = mergeConditionalExpression(whileScript);
        whileScript = mergeTrueActions(interpreter, addComments, whileScript);
        invoqScript.append(whileScript);
        return invoqScript.toString();
    }

    private String mergeConditionalExpression(String whileScript) {
        whileScript = whileScript.replace(CONDITIONAL_EXPRESSION, getConditionExpression());
        return whileScript;
    }

    private String mergeTrueActions(Interpreter interpreter, boolean addComments, String whileScript) {
        String trueActionsScript = generateTrueActionScript(interpreter, addComments);
        whileScript = whileScript.replace(TRUE_ACTIONS, trueActionsScript);
        return whileScript;
    }

    /**
     * Visits the true actions in iterator order and concatenates their indented scripts with no
     * separator. Every element must be an Action or the cast fails. With no true actions the
     * result is empty, and the template line keeps only its two leading spaces.
     */
    private String generateTrueActionScript(Interpreter interpreter, boolean addComments) {
        StringBuffer trueActionsScript = new StringBuffer();
        for (Iterator trueActionIterator = getTrueActionIterator(); trueActionIterator.hasNext();) {
            Action selectedAction = (Action) trueActionIterator.next();
            // Indentation applies to each nested script separately. A WHILE nested inside another
            // WHILE is therefore transformed once by its own loop and once more by each enclosing
            // loop.
            trueActionsScript.append(indentScript(selectedAction.generateInvoqScript(interpreter, addComments)));
        }
        return trueActionsScript.toString();
    }

    private String createActionHeaderComments() {
        StringBuffer scriptHeaderComment = new StringBuffer();
        scriptHeaderComment.append(headerStrings[1]);
        scriptHeaderComment.append(headerStrings[4]);
        scriptHeaderComment.append(getId());
        scriptHeaderComment.append(headerStrings[3]);
        scriptHeaderComment.append(getName());
        scriptHeaderComment.append(headerStrings[2]);
        return scriptHeaderComment.toString();
    }

    /**
     * Replaces every "\n" in the given script, including the trailing newline of a nested WHILE,
     * with headerStrings[0].
     */
    private String indentScript(String script) {
        script = script.replace("\n", headerStrings[0]);
        return script;
    }

    @Override
    public WhileAction clone() {
        WhileAction clone = new WhileAction();
        clone.setName(getName());
        clone.setNotes(getNotes());
        clone.setConditionExpression(getConditionExpression());
        return clone;
    }
}
