/*
 * Renders an if/else block as script text by filling a fixed template. generateInvoqScript
 * optionally prepends a header built from the id and name. It then substitutes the condition
 * expression, the rendered true-branch children and the rendered false-branch children into the
 * template's placeholders, in that order. Each child renders its own script, and its line breaks
 * are rewritten by indentScript before it is appended.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

import java.util.Iterator;

public class IfAction extends ConditionalAction
{
  private static final long serialVersionUID = 2360860089427690540L;

  public static final String CONDITIONAL_EXPRESSION = "%%CONDITIONAL_EXPRESSION%%";
  public static final String TRUE_ACTIONS = "%%TRUE_ACTIONS%%";
  public static final String FALSE_ACTIONS = "%%FALSE_ACTIONS%%";

  /**
   * String.replace substitutes every occurrence, so condition text that contains %%TRUE_ACTIONS%%
   * or %%FALSE_ACTIONS%% would itself be filled in by the later merge steps.
   */
  public static final String IF_SCRIPT_TEMPLATE = "IF ( "
      + CONDITIONAL_EXPRESSION + " ) \n  " + TRUE_ACTIONS
      + "\nELSE\n  " + FALSE_ACTIONS + "\nENDIF\n";

  public static final String actionName = "";

  public IfAction()
  {
    super(createIfTemplate());
  }

  private static ActionTemplate createIfTemplate()
  {
    ActionTemplate template = new ActionTemplate();
    template.setCode(IF_SCRIPT_TEMPLATE);
    template.setName(actionName);
    template.setShape(ActionShape.DIAMOND);
    return (template);
  }

  @Override
  public String generateInvoqScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer ifBuf = new StringBuffer();

    if (useComments)
    {
      ifBuf.append(createActionHeaderComments());
    }
    // Each step works on the previous step's output, so the condition is merged before either
    // branch.
    String scriptWithConditionalExpression = mergeConditionalExpression(IF_SCRIPT_TEMPLATE);
    String scriptWithTrueActions = mergeTrueActions(interpreter, useComments,
        scriptWithConditionalExpression);

    String scriptWithFalseActions = mergeFalseActions(interpreter, useComments,
        scriptWithTrueActions);

    ifBuf.append(scriptWithFalseActions);

    return (ifBuf.toString());
  }

  private String mergeConditionalExpression(String currentScript)
  {
    // A null condition expression makes String.replace throw NullPointerException.
    String newScript = currentScript.replace(CONDITIONAL_EXPRESSION, getConditionExpression());

    return (newScript);
  }

  private String mergeTrueActions(Interpreter interpreter, boolean useComments,
      String currentScript)
  {
    String actionsScript = generateTrueActionScript(interpreter, useComments);
    String newScript = currentScript.replace(TRUE_ACTIONS, actionsScript);

    return (newScript);
  }

  private String mergeFalseActions(Interpreter interpreter, boolean useComments,
      String currentScript)
  {
    String actionsScript = generateFalseActionScript(interpreter, useComments);
    String newScript = currentScript.replace(FALSE_ACTIONS, actionsScript);

    return (newScript);
  }

  private String generateTrueActionScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer actionBuf = new StringBuffer();

    // Children are emitted in list order with nothing between them besides their own rewritten
    // line breaks; an empty branch yields an empty string, so its placeholder simply vanishes.
    for (Iterator<Action> iter = getTrueActionIterator(); iter.hasNext();)
    {
      Action action = iter.next();
      String script = action.generateInvoqScript(interpreter, useComments);
      script = indentScript(script);
      actionBuf.append(script);
    }

    return (actionBuf.toString());
  }

  private String generateFalseActionScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer actionBuf = new StringBuffer();

    // Same rendering as the true branch, driven by the false-branch list.
    for (Iterator<Action> iter = getFalseActionIterator(); iter.hasNext();)
    {
      Action action = iter.next();
      String script = action.generateInvoqScript(interpreter, useComments);
      script = indentScript(script);
      actionBuf.append(script);
    }

    return (actionBuf.toString());
  }

  /**
   * Wraps the id and name in fixed pieces from STRINGS; it is only called when useComments is set.
   */
  private String createActionHeaderComments()
  {
    StringBuffer cmtBuf = new StringBuffer();

    cmtBuf.append(STRINGS[2]);
    cmtBuf.append(STRINGS[0]);
    cmtBuf.append(getId());
    cmtBuf.append(STRINGS[3]);
    cmtBuf.append(getName());
    cmtBuf.append(STRINGS[1]);

    return (cmtBuf.toString());
  }

  private String indentScript(String script)
  {
    // Only \n is rewritten, so a \r in child output passes through unchanged.
    String newScript = script.replace("\n", STRINGS[4]);
    return (newScript);
  }

  @Override
  public IfAction clone()
  {
    // Copies name, notes and condition only; the copy starts with empty true and false branches.
    IfAction action = new IfAction();
    action.setName(getName());
    action.setNotes(getNotes());
    action.setConditionExpression(getConditionExpression());

    return (action);
  }

  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      // The mask is chosen by position modulo 5; XOR with the same mask again restores the stored
      // character.
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 30;
          break;
        case 1:
          mask = 63;
          break;
        case 2:
          mask = 77;
          break;
        case 3:
          mask = 24;
          break;
        default:
          mask = 85;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
