/*
 * Renders a while block from a fixed template and sets the loop flag, so the inherited
 * getNextAction routes the end of the body back to this action. The constructor sets the name and
 * the flag after the superclass constructor has registered the condition variable.
 * generateInvoqScript prepends a header, then substitutes the condition expression and the
 * rendered body children. False-branch children added through inherited methods are not rendered.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

import java.util.Iterator;

public class LoopAction extends ConditionalAction
{
  private static final long serialVersionUID = -4878736343488324287L;

  public LoopAction()
  {
    super(createLoopTemplate());

    setName(STRINGS[1]);
    // Without this flag the last body action would continue past the loop instead of returning to
    // re-test the condition.
    setLoop(true);
  }

  private static ActionTemplate createLoopTemplate()
  {
    ActionTemplate template = new ActionTemplate();
    template.setCode(LOOP_SCRIPT_TEMPLATE);
    template.setName(STRINGS[0]);
    return (template);
  }

  /**
   * LOOP_SCRIPT_TEMPLATE is a compile-time constant, so createLoopTemplate sees its full value
   * even though it is declared further down.
   */
  public static final String CONDITIONAL_EXPRESSION = "%%CONDITIONAL_EXPRESSION%%";
  public static final String TRUE_ACTIONS = "%%TRUE_ACTIONS%%";

  public static final String LOOP_SCRIPT_TEMPLATE = "WHILE ( " + CONDITIONAL_EXPRESSION + " ) \n  "
      + TRUE_ACTIONS + "\nENDWHILE\n";

  @Override
  public String generateInvoqScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer ifBuf = new StringBuffer();

    ifBuf.append(createActionHeaderComments());

    // The condition is merged first, and the body merge works on that result.
    String scriptWithConditionalExpression = mergeConditionalExpression(LOOP_SCRIPT_TEMPLATE);
    String scriptWithTrueActions = mergeTrueActions(interpreter, useComments, scriptWithConditionalExpression);

    ifBuf.append(scriptWithTrueActions);

    return (ifBuf.toString());
  }

  private String mergeConditionalExpression(String currentScript)
  {
    String newScript = currentScript.replace(CONDITIONAL_EXPRESSION, getConditionExpression());

    return (newScript);
  }

  private String mergeTrueActions(Interpreter interpreter, boolean useComments, String currentScript)
  {
    String actionsScript = generateTrueActionScript(interpreter, useComments);
    String newScript = currentScript.replace(TRUE_ACTIONS, actionsScript);

    return (newScript);
  }

  private String generateTrueActionScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer actionBuf = new StringBuffer();

    // Body children are emitted in list order, each with its line breaks rewritten by
    // indentScript; an empty body leaves nothing where the placeholder was.
    for (Iterator<Action> iter = getTrueActionIterator(); iter.hasNext();)
    {
      Action action = iter.next();
      String script = action.generateInvoqScript(interpreter, useComments);
      script = indentScript(script);
      actionBuf.append(script);
    }

    return (actionBuf.toString());
  }

  private String createActionHeaderComments()
  {
    StringBuffer cmtBuf = new StringBuffer();

    cmtBuf.append(STRINGS[4]);
    cmtBuf.append(STRINGS[3]);
    cmtBuf.append(getId());
    cmtBuf.append(STRINGS[2]);
    cmtBuf.append(getName());
    cmtBuf.append(STRINGS[5]);
    return (cmtBuf.toString());
  }

  private String indentScript(String script)
  {
    // Only \n is rewritten; other line endings pass through unchanged.
    String newScript = script.replace("\n", STRINGS[6]);
    return (newScript);
  }

  /**
   * Filled at class initialization, before any constructor or createLoopTemplate reads STRINGS[0]
   * or STRINGS[1].
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask is chosen by position modulo 5; XOR with the same mask again restores the stored
      // character.
      switch (i % 5)
      {
        case 0:
          mask = 54;
          break;
        case 1:
          mask = 21;
          break;
        case 2:
          mask = 77;
          break;
        case 3:
          mask = 13;
          break;
        default:
          mask = 29;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
