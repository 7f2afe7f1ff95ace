/*
 * Marks the entry point of a script and renders it as an optional header, a fixed prefix and the
 * template code. Every instance gets the same id and name, and clone builds a fresh instance, so
 * no per-instance state is copied.
 */
package com.mitebex.apex.model.scripts.actions;

import bsh.Interpreter;

public class StartAction extends Action
{
  private static final long serialVersionUID = 6121067722726500200L;

  public static final String START_ACTION_CODE = "main:\n";
  public static final String START_ACTION_NAME = "START";

  public StartAction()
  {
    super(createStartActionTemplate());
    // The id is fixed, so every start action shares it.
    setId(START_ACTION_NAME);
    setName(START_ACTION_NAME);
  }

  private static ActionTemplate createStartActionTemplate()
  {
    ActionTemplate template = new ActionTemplate();
    template.setCode(START_ACTION_CODE);
    template.setName(START_ACTION_NAME);
    template.setShape(ActionShape.CIRCLE);
    return (template);
  }

  /**
   * Wraps the id and name in fixed pieces from STRINGS.
   */
  private String createActionHeaderComments()
  {
    StringBuffer cmtBuf = new StringBuffer();

    cmtBuf.append(STRINGS[3]);
    cmtBuf.append(STRINGS[1]);
    cmtBuf.append(getId());
    cmtBuf.append(STRINGS[2]);
    cmtBuf.append(getName());
    cmtBuf.append(STRINGS[4]);
    return (cmtBuf.toString());
  }

  @Override
  public String generateInvoqScript(Interpreter interpreter, boolean useComments)
  {
    // The output is the header (only when useComments is set), then STRINGS[0], then getCode()
    // from the template set in the constructor.
    StringBuffer scriptBuf = new StringBuffer();

    if (useComments)
    {
      scriptBuf.append(createActionHeaderComments());
    }
    scriptBuf.append(STRINGS[0]);
    scriptBuf.append(getCode());

    return (scriptBuf.toString());
  }

  @Override
  public StartAction clone()
  {
    return(new StartAction()); //all start actions the same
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
      int mask;
      // The mask is chosen by position modulo 5; XOR with the same mask again restores the stored
      // character.
      switch (i % 5)
      {
        case 0:
          mask = 125;
          break;
        case 1:
          mask = 55;
          break;
        case 2:
          mask = 7;
          break;
        case 3:
          mask = 2;
          break;
        default:
          mask = 122;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
