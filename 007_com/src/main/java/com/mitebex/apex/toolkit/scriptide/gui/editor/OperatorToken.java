package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * A token that represents an Operator in the syntax
 * of the language.
 */
public class OperatorToken extends Token {

	private ID id;

	/**
	 * Construct an OperatorToken with the given ID.
	 * @param id the ID of the Operator
	 */
	public OperatorToken(ID id, int start, int end) {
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
	 * The kinds of an operator of the script language.
	 */
	public enum ID {
		id_assign,
		id_plus,
		id_minus,
		id_mult,
		id_div,
		id_mod,
		id_conca,
		id_and,
		id_or,
		id_not,
		id_equal,
		id_not_equal,
		id_greater_than,
		id_greater_than_or_equal,
		id_less_than,
		id_less_than_or_equal
	}
}
