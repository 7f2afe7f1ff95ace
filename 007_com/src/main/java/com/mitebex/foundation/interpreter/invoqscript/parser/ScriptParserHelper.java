/*
 * Rewrites one script line before it is lexed, in up to three character-scanning passes, each run
 * only when the line matches its own pattern constant. Each later pass scans the previous pass's
 * output when that output is non-empty, and the last non-empty output is returned, otherwise the
 * line unchanged. The patterns and the three replacement texts are static strings built once
 * through decodeChars when the class is initialized.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;

class ScriptParserHelper extends FoundationObject
{
  /**
   * Replacement texts: indexes 2 and 0 take the place of a '+' or '-' that stands before a '$' in
   * the second pass, and index 1 takes the place of each '=' in the third pass.
   */
  private static final String STRINGS [] = {
    (new String(ScriptParserHelper.decodeChars(""))).intern(),
    (new String(ScriptParserHelper.decodeChars(""))).intern(),
    (new String(ScriptParserHelper.decodeChars(""))).intern()
  };

  String preprocessLine(String strScriptLine)
  {
    StringBuffer strFinalLine = new StringBuffer();

    // First pass: after each '+', or a '-' that is not the last character, the following
    // whitespace is dropped, and a doubled '+' not followed by '$' collapses to one, so "a ++b"
    // becomes "a + b".
    if (strScriptLine.matches(REG_EX))
    {
      int len = strScriptLine.length();
      int i = 0;
      while (i < len)
      {
        if ((strScriptLine.charAt(i) == '+') || ((strScriptLine.charAt(i) == '-') && (i + 1 < len)))
        {
          strFinalLine.append(strScriptLine.charAt(i));
          int j = i + 1;
          while (Character.isWhitespace(strScriptLine.charAt(j)))
          {
            j++;
          }
          if ((strScriptLine.charAt(j) == '+') && (j + 1 < len) && (strScriptLine.charAt(j + 1) != '$'))
          {
            strFinalLine.append(" ");
            j++;
          }
          else if (((strScriptLine.charAt(j) == '-') || (j != (i + 1))) && (j + 1 < len)
              && (strScriptLine.charAt(j + 1) != '$'))
          {
            strFinalLine.append(" ");
          }
          i = j;
        }
        else
        {
          strFinalLine.append(strScriptLine.charAt(i++));
        }
      }
    }

    if (strScriptLine.matches(REG_EX_EX1))
    {
      if (strFinalLine.length() > 0)
      {
        // The scan continues from the first pass's output, though the pattern test above was made
        // against the unmodified line.
        strScriptLine = strFinalLine.toString();
        strFinalLine.setLength(0);
      }

      int len = strScriptLine.length();
      int i = 0;
      while (i < len)
      {
        if ((strScriptLine.charAt(i) == '+') || ((strScriptLine.charAt(i) == '-') && (i + 1 < len)))
        {
          strFinalLine.append(strScriptLine.charAt(i));
          int j = i + 1;
          // whitespace after the operator is kept as single spaces
          while (Character.isWhitespace(strScriptLine.charAt(j)))
          {
            strFinalLine.append(" ");
            j++;
          }
          // A '+' directly before '$' is replaced by STRINGS[2] and skipped, and the '$' itself is
          // copied on the next turn of the loop.
          if ((strScriptLine.charAt(j) == '+') && (j + 1 < len) && (strScriptLine.charAt(j + 1) == '$'))
          {
            strFinalLine.append(STRINGS[2]);
            j++;
          }
          else if (((strScriptLine.charAt(j) == '-') || (j != (i + 1))) && (j + 1 < len)
              && (strScriptLine.charAt(j + 1) == '$'))
          {
            strFinalLine.append(STRINGS[0]);
            j++;
          }
          i = j;
        }
        else
        {
          strFinalLine.append(strScriptLine.charAt(i++));
        }
      }
    }

    // Third pass: each '=' becomes STRINGS[1], whitespace after it is dropped, and a following
    // sign is copied with one space after it.
    if (strScriptLine.matches(REG_EX_EX2))
    {
      if (strFinalLine.length() > 0)
      {
        strScriptLine = strFinalLine.toString();
        strFinalLine.setLength(0);
      }

      int len = strScriptLine.length();
      int i = 0;
      while (i < len)
      {
        if (strScriptLine.charAt(i) == '=')
        {
          strFinalLine.append(STRINGS[1]);
          int j = i + 1;
          while (Character.isWhitespace(strScriptLine.charAt(j)))
          {
            j++;
          }
          if (((j < len) && (strScriptLine.charAt(j) == '+')) || (strScriptLine.charAt(j) == '-'))
          {
            strFinalLine.append(strScriptLine.charAt(j));
            strFinalLine.append(" ");
            j++;
          }
          i = j;
        }
        else
        {
          strFinalLine.append(strScriptLine.charAt(i++));
        }
      }
    }

    // An empty buffer means no pass produced output, so the input is returned as given.
    if (strFinalLine.length() > 0)
    {
      return strFinalLine.toString();
    }

    return strScriptLine;
  }

  // Decodes the obfuscated string constants of this class.
  private static char[] decodeChars(String strEncoded)
  {
    char[] chars = strEncoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // Each character is XORed with a key taken from a fixed five-entry cycle by its index modulo
      // 5, so running the routine twice restores the input.
      switch (i % 5)
      {
        case 0:
          key = 84;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 34;
          break;
        default:
          key = 65;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return chars;
  }

  private static final String REG_EX = (new String(ScriptParserHelper.decodeChars(""))).intern();

  private static final String REG_EX_EX1 = (new String(ScriptParserHelper.decodeChars(""))).intern();

  private static final String REG_EX_EX2 = (new String(ScriptParserHelper.decodeChars(""))).intern();
}
