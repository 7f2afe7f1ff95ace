/*
 * Defines a token whose text is fixed: both constructors store the first decoded table entry
 * through the superclass, and setText is overridden to throw with the second entry, so the text
 * cannot change after construction. apply hands the token to the analysis visitor.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TLessThanOrEqual extends Token
{
  private static final String[] A;
  // Token text and error message, each XOR-decoded with a repeating five-value key
  static
  {
    String[] encoded = new String[] { "", "" };
    int[] key = new int[] { 77, 47, 124, 63, 7 };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] b = encoded[n].toCharArray();
      for (int k = 0; k < b.length; k++)
      {
        b[k] = (char) (b[k] ^ key[k % 5]);
      }
      decoded[n] = new String(b).intern();
    }
    A = decoded;
  }

  public TLessThanOrEqual()
  {
    // Calls the superclass directly because this class's own setText always throws.
    super.setText(TLessThanOrEqual.A[0]);
  }

  public TLessThanOrEqual(int line, int pos)
  {
    super.setText(TLessThanOrEqual.A[0]);
    setLine(line);
    setPos(pos);
  }

  @Override
  public Object clone()
  {
    return new TLessThanOrEqual(getLine(), getPos());
  }

  @Override
  public void apply(Switch sw)
  {
    ((Analysis)sw).caseTLessThanOrEqual(this);
  }

  @Override
  public void setText(String text)
  {
    throw new RuntimeException(TLessThanOrEqual.A[1]);
  }
}
