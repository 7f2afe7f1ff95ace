/*
 * Turns a character stream into script tokens with a table-driven DFA that keeps the longest
 * match. A static initializer fills a three-entry string table, then loads transition and accept
 * tables from a class resource named by one of those strings; all instances share these tables.
 * Callers use peek to look at the next token without consuming it and next to consume it. Both
 * pull from getToken, which reads through getChar, remembers the last accepting point, builds the
 * token with a per-kind factory method and pushes the extra characters back onto the
 * PushbackReader. Line and column counters move with each character and are rewound along with the
 * pushback, so every token carries its own 1-based start position.
 */
package com.mitebex.foundation.interpreter.sablecc.lexer;

import com.mitebex.foundation.interpreter.sablecc.node.EOF;
import com.mitebex.foundation.interpreter.sablecc.node.Node;
import com.mitebex.foundation.interpreter.sablecc.node.TAnd;
import com.mitebex.foundation.interpreter.sablecc.node.TAssign;
import com.mitebex.foundation.interpreter.sablecc.node.TBlank;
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
import com.mitebex.foundation.interpreter.sablecc.node.Token;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackReader;

public class Lexer {

  /**
   * One-token lookahead filled by peek and next; null means nothing is buffered, which is the
   * condition both loops test.
   */
  protected Token token;
  /**
   * Its id() picks which row of the static gotoTable and accept arrays getToken uses; nothing in
   * this class moves it off INITIAL.
   */
  protected State state = State.INITIAL;
  /**
   * Must be a PushbackReader with enough pushback room for the characters read past a token,
   * because pushBack and unread return them one at a time and PushbackReader throws IOException
   * when its buffer is full.
   */
  private PushbackReader in;
  /**
   * Zero-based line and column of the next character to be read; tokens are given these values
   * plus one.
   */
  private int line;
  private int pos;
  /**
   * True when the last character read was a carriage return, so that an immediately following line
   * feed does not count a second line.
   */
  private boolean cr;
  /**
   * Set once the reader has returned -1 so that getChar stops calling read; every pushback clears
   * it, because those characters must be read again.
   */
  private boolean eof;
  /**
   * Characters consumed since the current token began; getToken empties it at the start of each
   * call and reuses it.
   */
  private final StringBuffer text = new StringBuffer();

  /**
   * Indexed as [lexer state][DFA state][range], where each range is {lowest char, highest char,
   * target state}; the ranges of one DFA state must be sorted by character for the binary search
   * in getToken to work.
   */
  private static int[][][][] gotoTable;
  /**
   * accept[lexer state][DFA state] gives the token-kind index that getToken's switch turns into a
   * token, or -1 when reaching that DFA state does not complete a token.
   */
  private static int[][] accept;
  public static boolean z;
  /**
   * Three entries, used as the text inside lexer error messages at index 0, the name of the table
   * resource at index 1 and the load-failure message at index 2.
   */
  private static final String[] strings;
  static {
    // decode the string table, then load the DFA tables
    String[] ssBuf = new String[3];
    // The loop stores one string per pass, into slot 0, then 1, then 2, moving ssState from -1 to
    // 0 to 1, and leaves the loop after the third store.
    String[] ssCur = ssBuf;
    int ssIdx = 0;
    String ssLine = "";
    int ssState = -1;
    loop:
    for (;;) {
      char[] chars = ssLine.toCharArray();
      int ssLen = 0;
      int ssEnd = chars.length;
      do {
        int key;
        // Each character is XORed with a key chosen by its position modulo five, so the key
        // sequence repeats every five characters.
        switch (ssLen % 5) {
          case 0:
            key = 0x3c;
            break;
          case 1:
            key = 0x77;
            break;
          case 2:
            key = 0x7e;
            break;
          case 3:
            key = 0x67;
            break;
          default:
            key = 0x22;
            break;
        }
        chars[ssLen] = (char) (chars[ssLen] ^ key);
        ssLen++;
      } while (ssLen < ssEnd);
      // Interning makes equal strings share one instance; the three results become the strings
      // table.
      String result = (new String(chars)).intern();
      switch (ssState) {
        case 0:
          ssCur[ssIdx] = result;
          ssState = 1;
          ssCur = ssBuf;
          ssIdx = 2;
          ssLine = "";
          break;
        case 1:
          ssCur[ssIdx] = result;
          break loop;
        default:
          ssCur[ssIdx] = result;
          ssState = 0;
          ssCur = ssBuf;
          ssIdx = 1;
          ssLine = "";
          break;
      }
    }
    strings = ssBuf;
    // The tables are read once, during class initialization, and then shared by every Lexer.
    if (gotoTable == null) {
      try {
        // DataInputStream reads big-endian ints; every array's length is written before its
        // contents, and each transition is exactly three ints.
        DataInputStream s = new DataInputStream(new BufferedInputStream(Lexer.class.getResourceAsStream(strings[1])));
        gotoTable = new int[s.readInt()][][][];
        for (int i0 = 0; i0 < gotoTable.length; i0++) {
          gotoTable[i0] = new int[s.readInt()][][];
          for (int i1 = 0; i1 < gotoTable[i0].length; i1++) {
            gotoTable[i0][i1] = new int[s.readInt()][3];
            for (int i2 = 0; i2 < gotoTable[i0][i1].length; i2++) {
              for (int i3 = 0; i3 < 3; i3++) {
                gotoTable[i0][i1][i2][i3] = s.readInt();
              }
            }
          }
        }

        // The accept arrays follow the transition tables in the same stream, again each length
        // first.
        accept = new int[s.readInt()][];
        for (int i0 = 0; i0 < accept.length; i0++) {
          accept[i0] = new int[s.readInt()];
          for (int i1 = 0; i1 < accept[i0].length; i1++) {
            accept[i0][i1] = s.readInt();
          }
        }
        s.close();
      } catch (Exception e) {
        throw new RuntimeException(strings[2]);
      }
    }
  }

  /**
   * Hook run after every token that peek or next fetches; an override may replace the token field
   * or set it to null, and while flag is false a null token makes the caller's loop fetch another
   * one.
   */
  protected void filter() throws LexerException, IOException
  {
  }

  public Lexer(PushbackReader in)
  {
    this.in = in;
  }

  /**
   * Returns the buffered token, fetching one first if none is held; repeated calls return that
   * same token until next consumes it.
   */
  public Token peek() throws LexerException, IOException
  {
    boolean flag = Lexer.z;
    while (token == null)
    {
      token = getToken();
      filter();
      if (flag) break;
    }

    return token;
  }

  /**
   * Same fetch as peek, but it also clears the buffer, so the following call to peek or next reads
   * a new token.
   */
  public Token next() throws LexerException, IOException
  {
    boolean flag = Lexer.z;
    while (token == null)
    {
      token = getToken();
      filter();
      if (flag) break;
    }

    Token result = token;
    token = null;
    return result;
  }

  /**
   * Runs the DFA from state 0 for as long as transitions exist, remembering the most recent
   * accepting state. When no transition is left, or input ends, it builds the token for the
   * longest accepted prefix and returns any characters read after it. Without any accepted prefix
   * it throws LexerException if it read characters, and otherwise returns EOF.
   */
  protected Token getToken() throws IOException, LexerException
  {
    boolean flag = Lexer.z;
    int dfaState = 0;

    // The start position is saved before reading so that the token is placed where it begins, not
    // where the scan stopped.
    int startPos = this.pos;
    int startLine = this.line;

    // These stay -1 until an accepting DFA state is reached; acceptState == -1 later means no
    // token matched.
    int acceptState = -1;
    int acceptToken = -1;
    int acceptLength = -1;
    int acceptPos = -1;
    int acceptLine = -1;
    // Local copies narrow the static tables to the current lexer state and hide the static fields
    // of the same names.
    int[][][] gotoTable = Lexer.gotoTable[state.id()];
    int[] accept = Lexer.accept[state.id()];
    text.setLength(0);

    for (;;)
    {
      // End of input is handled like a character that has no transition: it ends the scan without
      // adding to text.
      int c = getChar();
      if (c != -1)
      {
        switch (c)
        {
          // A line feed that follows a carriage return only clears cr, so CR LF counts as one
          // line; a lone line feed starts a new line at column 0. These are the outcomes while
          // flag is false.
          case 10:
            if (cr)
            {
              cr = false;
              if (!flag) break;
              Node.z = !Node.z;
            }
            this.line++;
            this.pos = 0;
            if (!flag) break;

          // A carriage return starts the new line right away and sets cr, so a following line feed
          // adds no second line.
          case 13:
            this.line++;
            this.pos = 0;
            cr = true;
            if (!flag) break;

          // Every other character moves one column to the right and ends any pending CR LF pair.
          default:
            this.pos++;
            cr = false;
            break;
        }

        text.append((char) c);
        do {
          // A target below -1 means the same character is looked up again in another DFA state,
          // encoded as -2 - state; for example, -5 sends the lookup to state 3.
          int oldState = (dfaState < -1) ? (-2 - dfaState) : dfaState;
          // The result stays -1, meaning no transition, unless some range contains c.
          dfaState = -1;

          int[][] gti = gotoTable[oldState];
          int low = 0;
          int high = gti.length-1;

          // binary search over the character ranges of this state
          while (low <= high)
          {
            // Binary search over ranges sorted by character: a c below the middle range searches
            // the lower half, and a c above it searches the upper half.
            int current = (low+high)/2;
            int[] gtt = gti[current];

            if (c < gtt[0])
            {
              high = current - 1;
              if (!flag) continue;
            }
            if (c > gtt[1])
            {
              low = current + 1;
              if (!flag) continue;
            }
            // c lies inside [gtt[0], gtt[1]], so this range's target is the next state.
            dfaState = gtt[2];
            break;
          }
        } while (dfaState < -1);
      }
      else
      {
        dfaState = -1;
      }
      // A non-accepting state only keeps reading. An accepting one records the token kind, the
      // length of text and the counters, so the scan can fall back here if longer input fails to
      // match.
      if (dfaState >= 0) {
        if (accept[dfaState] == -1) continue;
        acceptState = dfaState;
        acceptToken = accept[dfaState];
        acceptLength = text.length();
        acceptPos = this.pos;
        acceptLine = this.line;
        if (!flag) continue;
      }
      // There is no transition and nothing was ever accepted, so the loop ends and the method
      // reports an error or returns EOF.
      if (acceptState == -1) break;

      Token token;

      // Each case builds the token for the longest match and then pushes back whatever was read
      // beyond it. For example, if text holds 5 characters and the last accept came at length 3,
      // characters 3 and 4 are returned to the reader, and pos and line go back to where they were
      // after character 2.
      switch (acceptToken)
      {

        // Kinds whose factory takes text receive only the accepted prefix, never the characters
        // that will be pushed back.
        case 0:
        {
        {
           token = newBoolean(getText(acceptLength), startLine+1, startPos+1);
        }

        // The counters must be restored together with the pushback, or the returned characters
        // would be counted twice when they are read again.
        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 1:
        {
        {
           token = newIf(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 2:
        {
        {
           token = newElseif(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 3:
        {
        {
           token = newElse(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 4:
        {
        {
           token = newEndif(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 5:
        {
        {
           // Kinds built without text take only the 1-based start line and column; their token
           // classes supply their own text.
           token = newAssign(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 6:
        {
        {
           token = newGosub(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 7:
        {
        {
           token = newSleep(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 8:
        {
        {
           token = newWait(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 9:
        {
        {
           token = newUntil(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 10:
        {
        {
           token = newExists(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 11:
        {
        {
           token = newEmpty(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 12:
        {
        {
           token = newExit(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 13:
        {
        {
           token = newReturn(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 14:
        {
        {
           token = newPrint(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 15:
        {
        {
           token = newNew(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 16:
        {
        {
           token = newCall(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 17:
        {
        {
           token = newFor(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 18:
        {
        {
           token = newEndfor(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 19:
        {
        {
           token = newWhile(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 20:
        {
        {
           token = newEndwhile(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 21:
        {
        {
           token = newImport(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 22:
        {
        {
           token = newFormat(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 23:
        {
        {
           token = newPlus(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 24:
        {
        {
           token = newMinus(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 25:
        {
        {
           token = newMult(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 26:
        {
        {
           token = newDiv(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 27:
        {
        {
           token = newMod(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 28:
        {
        {
           token = newConca(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 29:
        {
        {
           token = newAnd(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 30:
        {
        {
           token = newOr(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 31:
        {
        {
           token = newNot(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 32:
        {
        {
           token = newEqual(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 33:
        {
        {
           token = newNotEqual(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 34:
        {
        {
           token = newGreaterThan(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 35:
        {
        {
           token = newGreaterThanOrEqual(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 36:
        {
        {
           token = newLessThan(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 37:
        {
        {
           token = newLessThanOrEqual(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 38:
        {
        {
           token = newTrue(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 39:
        {
        {
           token = newFalse(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 40:
        {
        {
           // Numbers, floats, strings and identifiers keep the exact matched text, so later stages
           // can read the value from it.
           token = newNumber(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 41:
        {
        {
           token = newFloat(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 42:
        {
        {
           token = newString(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 43:
        {
        {
           token = newIdentifier(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 44:
        {
        {
           // Blanks, blank lines, comments and new lines come back as ordinary tokens, so whatever
           // uses this lexer receives layout tokens as well and must handle them.
           token = newBlank(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 45:
        {
        {
           token = newBlankline(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 46:
        {
        {
           token = newScriptVariable(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 47:
        {
        {
           token = newObjectVariable(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 48:
        {
        {
           token = newLabel(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 49:
        {
        {
           token = newComment(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 50:
        {
        {
           token = newNewLine(getText(acceptLength), startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 51:
        {
        {
           token = newLPar(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 52:
        {
        {
           token = newRPar(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 53:
        {
        {
           token = newComma(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 54:
        {
        {
           token = newColon(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 55:
        {
        {
           token = newDoublecolon(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        case 56:
        {
        {
           token = newDot(startLine+1, startPos+1);
        }

        pushBack(acceptLength);
        this.pos = acceptPos;
        this.line = acceptLine;

        return token;
        }

        default:
          if (flag) break;
          continue;
      }
      break;
    }
    // Leftover text with no accepted prefix means the input cannot start any token. Empty text
    // happens only at end of input, and since eof stays set, later calls go on returning EOF.
    if (text.length() > 0)
    {
      throw new LexerException("" + (startLine+1) + "" + (startPos+1) + "" + strings[0] + text);
    }

    // The EOF token carries the position just past the last token, still 1-based.
    return new EOF(startLine+1, startPos+1);
  }

  /**
   * Each factory method builds exactly one token kind; subclasses in the same package can override
   * one to return a different Token for that kind.
   */
  Token newBoolean(String text, int line, int pos) {
    return (new TBoolean(text, line, pos));
  }

  Token newIf(String text, int line, int pos) {
    return (new TIf(text, line, pos));
  }

  Token newElseif(String text, int line, int pos) {
    return (new TElseif(text, line, pos));
  }

  Token newElse(String text, int line, int pos) {
    return (new TElse(text, line, pos));
  }

  Token newEndif(String text, int line, int pos) {
    return (new TEndif(text, line, pos));
  }

  /**
   * Fixed-text kinds have factories with no text parameter, which matches the switch cases that do
   * not call getText.
   */
  Token newAssign(int line, int pos) {
    return (new TAssign(line, pos));
  }

  Token newGosub(String text, int line, int pos) {
    return (new TGosub(text, line, pos));
  }

  Token newSleep(String text, int line, int pos) {
    return (new TSleep(text, line, pos));
  }

  Token newWait(String text, int line, int pos) {
    return (new TWait(text, line, pos));
  }

  Token newUntil(String text, int line, int pos) {
    return (new TUntil(text, line, pos));
  }

  Token newExists(String text, int line, int pos) {
    return (new TExists(text, line, pos));
  }

  Token newEmpty(String text, int line, int pos) {
    return (new TEmpty(text, line, pos));
  }

  Token newExit(String text, int line, int pos) {
    return (new TExit(text, line, pos));
  }

  Token newReturn(String text, int line, int pos) {
    return (new TReturn(text, line, pos));
  }

  Token newPrint(String text, int line, int pos) {
    return (new TPrint(text, line, pos));
  }

  Token newNew(String text, int line, int pos) {
    return (new TNew(text, line, pos));
  }

  Token newCall(String text, int line, int pos) {
    return (new TCall(text, line, pos));
  }

  Token newFor(String text, int line, int pos) {
    return (new TFor(text, line, pos));
  }

  Token newEndfor(String text, int line, int pos) {
    return (new TEndfor(text, line, pos));
  }

  Token newWhile(String text, int line, int pos) {
    return (new TWhile(text, line, pos));
  }

  Token newEndwhile(String text, int line, int pos) {
    return (new TEndwhile(text, line, pos));
  }

  Token newImport(String text, int line, int pos) {
    return (new TImport(text, line, pos));
  }

  Token newFormat(String text, int line, int pos) {
    return (new TFormat(text, line, pos));
  }

  /**
   * The operator factories also take only a position, as their token text is fixed.
   */
  Token newPlus(int line, int pos) {
    return (new TPlus(line, pos));
  }

  Token newMinus(int line, int pos) {
    return (new TMinus(line, pos));
  }

  Token newMult(int line, int pos) {
    return (new TMult(line, pos));
  }

  Token newDiv(int line, int pos) {
    return (new TDiv(line, pos));
  }

  Token newMod(int line, int pos) {
    return (new TMod(line, pos));
  }

  Token newConca(int line, int pos) {
    return (new TConca(line, pos));
  }

  Token newAnd(int line, int pos) {
    return (new TAnd(line, pos));
  }

  Token newOr(int line, int pos) {
    return (new TOr(line, pos));
  }

  Token newNot(int line, int pos) {
    return (new TNot(line, pos));
  }

  Token newEqual(int line, int pos) {
    return (new TEqual(line, pos));
  }

  Token newNotEqual(int line, int pos) {
    return (new TNotEqual(line, pos));
  }

  Token newGreaterThan(int line, int pos) {
    return (new TGreaterThan(line, pos));
  }

  Token newGreaterThanOrEqual(int line, int pos) {
    return (new TGreaterThanOrEqual(line, pos));
  }

  Token newLessThan(int line, int pos) {
    return (new TLessThan(line, pos));
  }

  Token newLessThanOrEqual(int line, int pos) {
    return (new TLessThanOrEqual(line, pos));
  }

  Token newTrue(int line, int pos) {
    return (new TTrue(line, pos));
  }

  Token newFalse(int line, int pos) {
    return (new TFalse(line, pos));
  }

  /**
   * Literal and name factories pass the matched text straight to the token constructor unchanged.
   */
  Token newNumber(String text, int line, int pos) {
    return (new TNumber(text, line, pos));
  }

  Token newFloat(String text, int line, int pos) {
    return (new TFloat(text, line, pos));
  }

  Token newString(String text, int line, int pos) {
    return (new TString(text, line, pos));
  }

  Token newIdentifier(String text, int line, int pos) {
    return (new TIdentifier(text, line, pos));
  }

  Token newBlank(String text, int line, int pos) {
    return (new TBlank(text, line, pos));
  }

  Token newBlankline(String text, int line, int pos) {
    return (new TBlankline(text, line, pos));
  }

  Token newScriptVariable(String text, int line, int pos) {
    return (new TScriptVariable(text, line, pos));
  }

  Token newObjectVariable(String text, int line, int pos) {
    return (new TObjectVariable(text, line, pos));
  }

  Token newLabel(String text, int line, int pos) {
    return (new TLabel(text, line, pos));
  }

  Token newComment(String text, int line, int pos) {
    return (new TComment(text, line, pos));
  }

  Token newNewLine(String text, int line, int pos) {
    return (new TNewLine(text, line, pos));
  }

  /**
   * Punctuation factories, like the operators, take only the start line and column.
   */
  Token newLPar(int line, int pos) {
    return (new TLPar(line, pos));
  }

  Token newRPar(int line, int pos) {
    return (new TRPar(line, pos));
  }

  Token newComma(int line, int pos) {
    return (new TComma(line, pos));
  }

  Token newColon(int line, int pos) {
    return (new TColon(line, pos));
  }

  Token newDoublecolon(int line, int pos) {
    return (new TDoublecolon(line, pos));
  }

  Token newDot(int line, int pos) {
    return (new TDot(line, pos));
  }

  /**
   * After the first -1 the reader is not called again; the cached eof answers until a pushback
   * clears it.
   */
  private int getChar() throws IOException
  {
    if (eof)
      return -1;

    int i = in.read();
    if (i == -1)
      eof = true;

    return i;
  }

  private void pushBack(int acceptLength) throws IOException
  {
    // Characters are unread from the end toward acceptLength, so the reader returns them in their
    // original order; with text "abcde" and acceptLength 3, 'e' then 'd' are unread, and 'd' is
    // read first.
    for (int i = text.length()-1; i >= acceptLength; i--)
    {
      // Clearing eof is needed because input that has hit end of stream still has these returned
      // characters to deliver.
      eof = false;
      in.unread(text.charAt(i));
      if (z) break;
    }
  }

  /**
   * Returns a whole token's text to the reader and rewinds the counters to its start, so the next
   * getToken scans it again; the token field is left as it is.
   */
  protected void unread(Token token) throws IOException
  {
    String text = token.getText();
    for (int i = text.length() - 1; i >= 0; i--)
    {
      eof = false;
      in.unread(text.charAt(i));
      if (z) break;
    }
    // Token positions are 1-based while the counters are 0-based, so one is subtracted from each.
    this.pos = token.getPos()-1;
    this.line = token.getLine()-1;
    if (Node.z)
      z = !z;
  }

  /**
   * Returns the first acceptLength characters of text, the longest accepted match, leaving out the
   * characters that will be pushed back.
   */
  private String getText(int acceptLength)
  {
    return text.substring(0, acceptLength);
  }
}
