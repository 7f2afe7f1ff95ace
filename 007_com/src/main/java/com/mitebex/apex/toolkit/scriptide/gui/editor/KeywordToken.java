package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * A token that represents a Keyword in the syntax
 * of the language.
 */
public class KeywordToken extends Token {

	private ID id;

	/**
	 * Construct a KeywordToken with the given ID.
	 * @param id the ID of the Keyword
	 */
	public KeywordToken(ID id, int start, int end) {
		super(start, end);
		Validator.nonnull(id);
		this.id = id;
	}
	
	public ID getID() {
		return id;
	}
	
	@Override
	public String toString() {
		return prefix + id + " " + super.toString();
	}


	private static final String prefix = new String("".toCharArray()).intern();

	/**
	 * The kinds of a statement keyword of the script language.
	 */
	public enum ID {
		id_if,
		id_elseif,
		id_else,
		id_endif,
		id_for,
		id_endfor,
		id_while,
		id_endwhile,
		id_gosub,
		id_call,
		id_return,
		id_exit,
		id_sleep,
		id_wait,
		id_until,
		id_exists,
		id_empty,
		id_print,
		id_new,
		id_import,
		id_format,
		id_boolean
	}
}
