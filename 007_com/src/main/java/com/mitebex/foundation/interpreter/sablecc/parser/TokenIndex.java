/*
 * Maps a token to a small integer by double dispatch: the caller passes this adapter to a token's
 * apply method, the token calls back the matching case method, and that case stores its constant
 * in index for the caller to read. The 57 overridden cases assign 0 through 56, each value once
 * and with no gaps, so each of these token types maps to exactly one slot. The instance holds a
 * single mutable result, so each apply must be followed by its read before the next apply
 * overwrites it, and one instance used from several threads at once would mix results.
 */
package com.mitebex.foundation.interpreter.sablecc.parser;

import com.mitebex.foundation.interpreter.sablecc.analysis.AnalysisAdapter;
import com.mitebex.foundation.interpreter.sablecc.node.EOF;
import com.mitebex.foundation.interpreter.sablecc.node.TAnd;
import com.mitebex.foundation.interpreter.sablecc.node.TAssign;
import com.mitebex.foundation.interpreter.sablecc.node.TBlankline;
import com.mitebex.foundation.interpreter.sablecc.node.TBoolean;
import com.mitebex.foundation.interpreter.sablecc.node.TCall;
import com.mitebex.foundation.interpreter.sablecc.node.TColon;
import com.mitebex.foundation.interpreter.sablecc.node.TComma;
import com.mitebex.foundation.interpreter.sablecc.node.TComment;
import com.mitebex.foundation.interpreter.sablecc.node.TConca;
import com.mitebex.foundation.interpreter.sablecc.node.TDiv;
import com.mitebex.foundation.interpreter.sablecc.node.TDot;
import com.mitebex.foundation.interpreter.sablecc.node.TDoublecolon;
import com.mitebex.foundation.interpreter.sablecc.node.TElse;
import com.mitebex.foundation.interpreter.sablecc.node.TElseif;
import com.mitebex.foundation.interpreter.sablecc.node.TEmpty;
import com.mitebex.foundation.interpreter.sablecc.node.TEndfor;
import com.mitebex.foundation.interpreter.sablecc.node.TEndif;
import com.mitebex.foundation.interpreter.sablecc.node.TEndwhile;
import com.mitebex.foundation.interpreter.sablecc.node.TEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TExists;
import com.mitebex.foundation.interpreter.sablecc.node.TExit;
import com.mitebex.foundation.interpreter.sablecc.node.TFalse;
import com.mitebex.foundation.interpreter.sablecc.node.TFloat;
import com.mitebex.foundation.interpreter.sablecc.node.TFor;
import com.mitebex.foundation.interpreter.sablecc.node.TFormat;
import com.mitebex.foundation.interpreter.sablecc.node.TGosub;
import com.mitebex.foundation.interpreter.sablecc.node.TGreaterThan;
import com.mitebex.foundation.interpreter.sablecc.node.TGreaterThanOrEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TIdentifier;
import com.mitebex.foundation.interpreter.sablecc.node.TIf;
import com.mitebex.foundation.interpreter.sablecc.node.TImport;
import com.mitebex.foundation.interpreter.sablecc.node.TLPar;
import com.mitebex.foundation.interpreter.sablecc.node.TLabel;
import com.mitebex.foundation.interpreter.sablecc.node.TLessThan;
import com.mitebex.foundation.interpreter.sablecc.node.TLessThanOrEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TMinus;
import com.mitebex.foundation.interpreter.sablecc.node.TMod;
import com.mitebex.foundation.interpreter.sablecc.node.TMult;
import com.mitebex.foundation.interpreter.sablecc.node.TNew;
import com.mitebex.foundation.interpreter.sablecc.node.TNewLine;
import com.mitebex.foundation.interpreter.sablecc.node.TNot;
import com.mitebex.foundation.interpreter.sablecc.node.TNotEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TNumber;
import com.mitebex.foundation.interpreter.sablecc.node.TObjectVariable;
import com.mitebex.foundation.interpreter.sablecc.node.TOr;
import com.mitebex.foundation.interpreter.sablecc.node.TPlus;
import com.mitebex.foundation.interpreter.sablecc.node.TPrint;
import com.mitebex.foundation.interpreter.sablecc.node.TRPar;
import com.mitebex.foundation.interpreter.sablecc.node.TReturn;
import com.mitebex.foundation.interpreter.sablecc.node.TScriptVariable;
import com.mitebex.foundation.interpreter.sablecc.node.TSleep;
import com.mitebex.foundation.interpreter.sablecc.node.TString;
import com.mitebex.foundation.interpreter.sablecc.node.TTrue;
import com.mitebex.foundation.interpreter.sablecc.node.TUntil;
import com.mitebex.foundation.interpreter.sablecc.node.TWait;
import com.mitebex.foundation.interpreter.sablecc.node.TWhile;

/**
 * Package-private, so only the parser package can create one; extending the adapter means only the
 * cases listed here need overriding.
 */
class TokenIndex extends AnalysisAdapter
{
  /**
   * Result of the most recent case run; it starts at 0 by Java's default, which equals the
   * TBoolean value, so a read before any apply cannot be told apart from a boolean token.
   */
  int index;
  
  @Override
  public void caseTBoolean(TBoolean node)
  {
    // Every value here is a fixed slot number, so renumbering any case changes what readers of
    // index get for that token type and must be matched wherever index is consumed.
    index = 0;
  }
  @Override
  public void caseTIf(TIf node)
  {
    index = 1;
  }
  @Override
  public void caseTElseif(TElseif node)
  {
    index = 2;
  }
  @Override
  public void caseTElse(TElse node)
  {
    index = 3;
  }
  @Override
  public void caseTEndif(TEndif node) 
  {
    index = 4;
  }
  @Override
  public void caseTAssign(TAssign node)
  {
    index = 5;
  }
  @Override
  public void caseTGosub(TGosub node) 
  {
    index = 6;
  }
  @Override
  public void caseTSleep(TSleep node) 
  {
    index = 7;
  }
  @Override
  public void caseTWait(TWait node)
  {
    index = 8;
  }
  @Override
  public void caseTUntil(TUntil node) 
  {
    index = 9;
  }
  @Override
  public void caseTExists(TExists node)
  {
    index = 10;
  }
  @Override
  public void caseTEmpty(TEmpty node)
  {
    index = 11;
  }
  @Override
  public void caseTExit(TExit node) 
  {
    index = 12;
  }
  @Override
  public void caseTReturn(TReturn node)
  {
    index = 13;
  }
  @Override
  public void caseTPrint(TPrint node)
  {
    index = 14;
  }
  @Override
  public void caseTNew(TNew node)
  {
    index = 15;
  }
  @Override
  public void caseTCall(TCall node)
  {
    index = 16;
  }
  @Override
  public void caseTFor(TFor node)
  {
    index = 17;
  }
  @Override
  public void caseTEndfor(TEndfor node)
  {
    index = 18;
  }
  @Override
  public void caseTWhile(TWhile node)
  {
    index = 19;
  }
  @Override
  public void caseTEndwhile(TEndwhile node)
  {
    index = 20;
  }
  @Override
  public void caseTImport(TImport node)
  {
    index = 21;
  }
  @Override
  public void caseTFormat(TFormat node)
  {
    index = 22;
  }
  @Override
  public void caseTPlus(TPlus node)
  {
    // Slots 23 to 28 go to TPlus, TMinus, TMult, TDiv, TMod and TConca in that order, one value
    // per type.
    index = 23;
  }
  @Override
  public void caseTMinus(TMinus node)
  {
    index = 24;
  }
  @Override
  public void caseTMult(TMult node)
  {
    index = 25;
  }
  @Override
  public void caseTDiv(TDiv node)
  {
    index = 26;
  }
  @Override
  public void caseTMod(TMod node)
  {
    index = 27;
  }
  @Override
  public void caseTConca(TConca node)
  {
    index = 28;
  }
  @Override
  public void caseTAnd(TAnd node)
  {
    index = 29;
  }
  @Override
  public void caseTOr(TOr node)
  {
    index = 30;
  }
  @Override
  public void caseTNot(TNot node)
  {
    index = 31;
  }
  @Override
  public void caseTEqual(TEqual node)
  {
    // The six comparison tokens take 32 through 37 in declaration order, equal and not equal
    // first, then the greater-than pair, then the less-than pair.
    index = 32;
  }
  @Override
  public void caseTNotEqual(TNotEqual node)
  {
    index = 33;
  }
  @Override
  public void caseTGreaterThan(TGreaterThan node)
  {
    index = 34;
  }
  @Override
  public void caseTGreaterThanOrEqual(TGreaterThanOrEqual node)
  {
    index = 35;
  }
  @Override
  public void caseTLessThan(TLessThan node)
  {
    index = 36;
  }
  @Override
  public void caseTLessThanOrEqual(TLessThanOrEqual node)
  {
    // Example: applying this adapter to new TLessThanOrEqual(1, 5) reaches this case through the
    // token's apply and leaves index at 37, whatever the line and position.
    index = 37;
  }
  @Override
  public void caseTTrue(TTrue node)
  {
    // Slots 38 to 42 cover TTrue, TFalse, TNumber, TFloat and TString; TTrue and TFalse get values
    // separate from TBoolean's 0.
    index = 38;
  }
  @Override
  public void caseTFalse(TFalse node)
  {
    index = 39;
  }
  @Override
  public void caseTNumber(TNumber node)
  {
    index = 40;
  }
  @Override
  public void caseTFloat(TFloat node)
  {
    index = 41;
  }
  @Override
  public void caseTString(TString node)
  {
    index = 42;
  }
  @Override
  public void caseTIdentifier(TIdentifier node)
  {
    index = 43;
  }
  @Override
  public void caseTBlankline(TBlankline node)
  {
    // TBlankline gets 44 and TNewLine gets 49, so the two stay distinct by index even though they
    // are handled by neighbouring cases.
    index = 44;
  }
  @Override
  public void caseTScriptVariable(TScriptVariable node)
  {
    index = 45;
  }
  @Override
  public void caseTObjectVariable(TObjectVariable node)
  {
    index = 46;
  }
  @Override
  public void caseTLabel(TLabel node)
  {
    index = 47;
  }
  @Override
  public void caseTComment(TComment node)
  {
    index = 48;
  }
  @Override
  public void caseTNewLine(TNewLine node)
  {
    index = 49;
  }
  @Override
  public void caseTLPar(TLPar node)
  {
    // Slots 50 to 55 go to the parentheses, comma, colon, double colon and dot, consecutive in
    // that order.
    index = 50;
  }
  @Override
  public void caseTRPar(TRPar node)
  {
    index = 51;
  }
  @Override
  public void caseTComma(TComma node)
  {
    index = 52;
  }
  @Override
  public void caseTColon(TColon node)
  {
    index = 53;
  }
  @Override
  public void caseTDoublecolon(TDoublecolon node)
  {
    index = 54;
  }
  @Override
  public void caseTDot(TDot node)
  {
    index = 55;
  }
  @Override
  public void caseEOF(EOF node)
  {
    // EOF takes the highest slot, 56, so anything sized from these values needs 57 entries to hold
    // every token type handled here.
    index = 56;
  }
}
