package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * A token that represents an unclassified language element.
 */
public class MiscToken extends Token {

	private ID id;

	/**
	 * Construct a MiscToken with the given ID.
	 * @param id the ID of the MiscToken
	 */
	public MiscToken(ID id, int start, int end) {
		super(start, end);
		Validator.nonnull(id);
		this.id = id;
	}
	
	/**
	 * Construct a MiscToken with ID and Text
	 * @param id the ID of the MiscToken
	 * @param text the Text of the MiscToken
	 */
	public MiscToken(ID id, int start, String text) {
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
	 * The kinds of any other element of the script language.
	 */
	public enum ID {
		id_comment,
		id_label,
		id_par,
		id_subroutine,
		id_identifier,
		id_separator,
		id_whitespace
	}
}
