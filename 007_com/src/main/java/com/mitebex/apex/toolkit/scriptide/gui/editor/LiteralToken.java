package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * A token that represents a literal.
 */
public class LiteralToken extends Token {

	private ID id;

	/**
	 * Construct a LiteralToken with ID and Text.
	 * @param id the ID of the Literal
	 * @param text the Text of the Literal
	 */
	public LiteralToken(ID id, int start, String text) {
		super(start, text);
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
	 * The kinds of a literal value of the script language.
	 */
	public enum ID {
		id_number,
		id_float,
		id_string,
		id_true,
		id_false
	}
}
