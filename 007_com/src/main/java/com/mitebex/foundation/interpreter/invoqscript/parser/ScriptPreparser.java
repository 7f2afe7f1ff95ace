/*
 * Parses script lines one at a time with the lexer and parser from the sablecc packages, walking
 * each tree with one PreparserEvaluator that the instance keeps across calls. parseLine clears the
 * evaluator's action, preprocesses the line through ScriptParserHelper, then applies the evaluator
 * to the parse tree. After that, getResultAction and getEvalVariable read what the walk left
 * behind. Any failure is wrapped in FailedToParseScriptException.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.sablecc.lexer.Lexer;
import com.mitebex.foundation.interpreter.sablecc.parser.Parser;

import java.io.PushbackReader;
import java.io.StringReader;
import java.util.List;

public class ScriptPreparser extends FoundationObject
{
  public void parseLine(String strCodeLine) throws FailedToParseScriptException
  {
    // Reset so that an action left by the previous line is not reported when this walk sets none.
    getParserEvaluator().setEvalAction("");

    try
    {
      strCodeLine = getPaserHelper().preprocessLine(strCodeLine);
      Parser parser;
      try
      {
        Lexer lexer = new Lexer(new PushbackReader(new StringReader(strCodeLine + "\n")));
        parser = new Parser(lexer);
      }
      catch (Exception e)
      {
        throw e;
      }
      parser.parse().apply(getParserEvaluator());
    }
    catch (Exception e)
    {
      throw new FailedToParseScriptException(e);
    }
  }

  public String getResultAction()
  {
    return getParserEvaluator().getEvalAction();
  }

  public String getEvalVariable()
  {
    // Callers get an empty string, not null, when the walk bound no variable.
    String strResult = "";

    if (getParserEvaluator().getEvalVariable() != null)
    {
      strResult = getParserEvaluator().getEvalVariable().getValueString();
    }

    return strResult;
  }

  private PreparserEvaluator getParserEvaluator() {
    return parserEvaluator;
  }

  private PreparserEvaluator parserEvaluator = new PreparserEvaluator();

  public void setImportedClasses(List<String> importedClasses) {
    getParserEvaluator().setImportedClasses(importedClasses);
  }

  private ScriptParserHelper getPaserHelper() {
    return paserHelper;
  }

  private void setPaserHelper(ScriptParserHelper paserHelper) {
    this.paserHelper = paserHelper;
  }

  private ScriptParserHelper paserHelper;

  public ScriptPreparser() {
    super();
    setPaserHelper(new ScriptParserHelper());
  }
}
