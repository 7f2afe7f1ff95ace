package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

/**
 * This action is used for all "exit points". That is, any point that could be considered the
 * end of the script that is being executed.
 */
public class EndAction extends Action
{
  private static final long serialVersionUID = -1382284737924032898L;

  public static final String END_ACTION_CODE = "#####";
  public static final String END_ACTION_NAME = "END";

  private static final String END_SCRIPT_TEXT = decode("");

  public EndAction()
  {
    super(createEndActionTemplate());
    setId(END_ACTION_NAME);
    setName(END_ACTION_NAME);
  }

  private static ActionTemplate createEndActionTemplate()
  {
    ActionTemplate template = new ActionTemplate();
    template.setCode(END_ACTION_CODE);
    template.setName(END_ACTION_NAME);
    template.setShape(ActionShape.CIRCLE);
    return (template);
  }

  @Override
  public String generateInvoqScript(Interpreter interpreter, boolean useComments)
  {
    StringBuffer scriptBuf = new StringBuffer();

    scriptBuf.append(END_SCRIPT_TEXT);

    return (scriptBuf.toString());
  }

  @Override
  public EndAction clone()
  {
    return(new EndAction()); //all end actions the same
  }

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 1;
          break;
        case 1:
          mask = 125;
          break;
        case 2:
          mask = 59;
          break;
        case 3:
          mask = 28;
          break;
        default:
          mask = 30;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
