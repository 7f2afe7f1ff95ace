/*
 * Turns script text into highlighting tokens by running the interpreter's own lexer and mapping
 * each of its token classes to an editor token kind with a start offset. A caller makes one Lexer
 * per reader and calls yylex until it returns null. The running offset and the gosub flag are kept
 * between calls, so one instance reads one text once and cannot be restarted. Each interpreter
 * token is tried as keyword, operator, literal and variable in turn. Anything left becomes a misc
 * token, so every token read is returned.
 */
package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.foundation.interpreter.sablecc.lexer.LexerException;
import com.mitebex.foundation.interpreter.sablecc.node.EOF;
import com.mitebex.foundation.interpreter.sablecc.node.TAnd;
import com.mitebex.foundation.interpreter.sablecc.node.TAssign;
import com.mitebex.foundation.interpreter.sablecc.node.TBlank;
import com.mitebex.foundation.interpreter.sablecc.node.TBlankline;
import com.mitebex.foundation.interpreter.sablecc.node.TBoolean;
import com.mitebex.foundation.interpreter.sablecc.node.TCall;
import com.mitebex.foundation.interpreter.sablecc.node.TComment;
import com.mitebex.foundation.interpreter.sablecc.node.TConca;
import com.mitebex.foundation.interpreter.sablecc.node.TDiv;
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

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Splits script text into the tokens the editor highlights. The text is read by the lexer of the
 * script interpreter; each of its tokens becomes a {@link Token} of the editor with its offset in
 * the text. A name that follows <code>gosub</code> is a subroutine. Text the interpreter cannot
 * read (for example an unterminated string while it is typed) ends the tokens.
 */
public class Lexer {

	/**
	 * Capacity of the PushbackReader. The interpreter lexer reads ahead and unreads characters
	 * into it, and PushbackReader throws IOException when more than 1024 characters are unread at
	 * once.
	 */
	private static final int PUSHBACK_SIZE = 1024;

	private final com.mitebex.foundation.interpreter.sablecc.lexer.Lexer lexer;
	/**
	 * Start of the next token, counted from the reader's first character. It only grows, by each
	 * token's text length, so offsets match the document only while the token texts cover the
	 * input exactly.
	 */
	private int offset = 0;
	/**
	 * True when the last non-blank token was gosub. It lets the next identifier be marked as a
	 * subroutine even with blanks in between.
	 */
	private boolean afterGosub = false;

	public Lexer(Reader reader) {
		this.lexer = new com.mitebex.foundation.interpreter.sablecc.lexer.Lexer(new PushbackReader(reader, PUSHBACK_SIZE));
	}

	/**
	 * Returns the next token of the text, or <code>null</code> at its end.
	 */
	public Token yylex() throws IOException {
		com.mitebex.foundation.interpreter.sablecc.node.Token next;
		try {
			// A LexerException yields null just like the end of the text, and the offset is not
			// advanced. Everything after the unreadable spot is therefore left unhighlighted.
			next = this.lexer.next();
		} catch (LexerException e) {
			return null;
		}
		if (next instanceof EOF) {
			return null;
		}
		// Worked example: for "gosub sub1", gosub gets start 0 length 5, the blank gets start 5
		// length 1, and sub1 gets start 6 length 4, leaving offset at 10.
		int start = this.offset;
		int length = next.getText().length();
		this.offset += length;

		// Computed from the flag as it stood before this token, so the flag that gosub sets
		// applies to the following token, not to gosub itself.
		boolean subroutine = this.afterGosub && next instanceof TIdentifier;
		// Blanks leave the flag untouched, but any other token replaces it. A newline after gosub,
		// or the marked identifier itself, clears it again.
		if (!(next instanceof TBlank)) {
			this.afterGosub = next instanceof TGosub;
		}
		// Checked before the lookup tables, so an identifier after gosub never falls through to
		// id_identifier.
		if (subroutine) {
			return new MiscToken(MiscToken.ID.id_subroutine, start, length);
		}
		// Each helper returns null for a class it does not list, letting the next one try. The
		// misc fallback at the end never yields null.
		Token token = keyword(next, start, length);
		if (token == null) {
			token = operator(next, start, length);
		}
		if (token == null) {
			token = literal(next, start);
		}
		if (token == null) {
			token = variable(next, start);
		}
		if (token == null) {
			token = new MiscToken(miscId(next), start, length);
		}
		return token;
	}

	/**
	 * Maps keyword token classes to KeywordToken ids. TBoolean is listed here, so it is coloured
	 * as a keyword, while TTrue and TFalse are literals.
	 */
	private static KeywordToken keyword(com.mitebex.foundation.interpreter.sablecc.node.Token t, int start, int length) {
		KeywordToken.ID id = null;
		if (t instanceof TIf) id = KeywordToken.ID.id_if;
		else if (t instanceof TElseif) id = KeywordToken.ID.id_elseif;
		else if (t instanceof TElse) id = KeywordToken.ID.id_else;
		else if (t instanceof TEndif) id = KeywordToken.ID.id_endif;
		else if (t instanceof TFor) id = KeywordToken.ID.id_for;
		else if (t instanceof TEndfor) id = KeywordToken.ID.id_endfor;
		else if (t instanceof TWhile) id = KeywordToken.ID.id_while;
		else if (t instanceof TEndwhile) id = KeywordToken.ID.id_endwhile;
		else if (t instanceof TGosub) id = KeywordToken.ID.id_gosub;
		else if (t instanceof TCall) id = KeywordToken.ID.id_call;
		else if (t instanceof TReturn) id = KeywordToken.ID.id_return;
		else if (t instanceof TExit) id = KeywordToken.ID.id_exit;
		else if (t instanceof TSleep) id = KeywordToken.ID.id_sleep;
		else if (t instanceof TWait) id = KeywordToken.ID.id_wait;
		else if (t instanceof TUntil) id = KeywordToken.ID.id_until;
		else if (t instanceof TExists) id = KeywordToken.ID.id_exists;
		else if (t instanceof TEmpty) id = KeywordToken.ID.id_empty;
		else if (t instanceof TPrint) id = KeywordToken.ID.id_print;
		else if (t instanceof TNew) id = KeywordToken.ID.id_new;
		else if (t instanceof TImport) id = KeywordToken.ID.id_import;
		else if (t instanceof TFormat) id = KeywordToken.ID.id_format;
		else if (t instanceof TBoolean) id = KeywordToken.ID.id_boolean;
		return id == null ? null : new KeywordToken(id, start, length);
	}

	/**
	 * Covers assignment, arithmetic, concatenation, logic and comparison operators. Parentheses
	 * are not here; they become id_par in miscId.
	 */
	private static OperatorToken operator(com.mitebex.foundation.interpreter.sablecc.node.Token t, int start, int length) {
		OperatorToken.ID id = null;
		if (t instanceof TAssign) id = OperatorToken.ID.id_assign;
		else if (t instanceof TPlus) id = OperatorToken.ID.id_plus;
		else if (t instanceof TMinus) id = OperatorToken.ID.id_minus;
		else if (t instanceof TMult) id = OperatorToken.ID.id_mult;
		else if (t instanceof TDiv) id = OperatorToken.ID.id_div;
		else if (t instanceof TMod) id = OperatorToken.ID.id_mod;
		else if (t instanceof TConca) id = OperatorToken.ID.id_conca;
		else if (t instanceof TAnd) id = OperatorToken.ID.id_and;
		else if (t instanceof TOr) id = OperatorToken.ID.id_or;
		else if (t instanceof TNot) id = OperatorToken.ID.id_not;
		else if (t instanceof TEqual) id = OperatorToken.ID.id_equal;
		else if (t instanceof TNotEqual) id = OperatorToken.ID.id_not_equal;
		else if (t instanceof TGreaterThan) id = OperatorToken.ID.id_greater_than;
		else if (t instanceof TGreaterThanOrEqual) id = OperatorToken.ID.id_greater_than_or_equal;
		else if (t instanceof TLessThan) id = OperatorToken.ID.id_less_than;
		else if (t instanceof TLessThanOrEqual) id = OperatorToken.ID.id_less_than_or_equal;
		return id == null ? null : new OperatorToken(id, start, length);
	}

	/**
	 * Literals and variables are built from the token text instead of a length, so their extent
	 * comes from that text. Number, float, string, true and false are the only literal kinds.
	 */
	private static LiteralToken literal(com.mitebex.foundation.interpreter.sablecc.node.Token t, int start) {
		LiteralToken.ID id = null;
		if (t instanceof TNumber) id = LiteralToken.ID.id_number;
		else if (t instanceof TFloat) id = LiteralToken.ID.id_float;
		else if (t instanceof TString) id = LiteralToken.ID.id_string;
		else if (t instanceof TTrue) id = LiteralToken.ID.id_true;
		else if (t instanceof TFalse) id = LiteralToken.ID.id_false;
		return id == null ? null : new LiteralToken(id, start, t.getText());
	}

	/**
	 * Script variables become id_apexProperty and object variables become id_apexClass. Any other
	 * class returns null, passing the token on to the misc fallback.
	 */
	private static VariableToken variable(com.mitebex.foundation.interpreter.sablecc.node.Token t, int start) {
		if (t instanceof TScriptVariable) {
			return new VariableToken(VariableToken.ID.id_apexProperty, start, t.getText());
		}
		if (t instanceof TObjectVariable) {
			return new VariableToken(VariableToken.ID.id_apexClass, start, t.getText());
		}
		return null;
	}

	/**
	 * The final stage: comments, labels, parentheses, plain identifiers and the three whitespace
	 * classes get their own ids. Every remaining class, including any the tables above do not
	 * list, is shown as a separator.
	 */
	private static MiscToken.ID miscId(com.mitebex.foundation.interpreter.sablecc.node.Token t) {
		if (t instanceof TComment) return MiscToken.ID.id_comment;
		if (t instanceof TLabel) return MiscToken.ID.id_label;
		if (t instanceof TLPar || t instanceof TRPar) return MiscToken.ID.id_par;
		if (t instanceof TIdentifier) return MiscToken.ID.id_identifier;
		if (t instanceof TBlank || t instanceof TNewLine || t instanceof TBlankline) return MiscToken.ID.id_whitespace;
		return MiscToken.ID.id_separator;
	}
}
