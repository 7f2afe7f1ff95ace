package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * A base class to extend other tokens. The subclass satisfies a Token for the
 * Lexer/Parser.
 */
public abstract class Token {
	private int offset;

	private int length;

	private String val;

	/**
	 * The offset of this <code>Token</code>.
	 * @return The offset of this <code>Token</code>.
	 */
	public int getOffset() {
		return this.offset;
	}

	/**
	 * The length of this <code>Token</code>.
	 * @return The length of this <code>Token</code>.
	 */
	public int getLength() {
		return this.length;
	}

	/**
	 * The value of this <code>Token</code>.
	 * @return The value of this <code>Token</code>.
	 */
	public String getValue() {
		return this.val;
	}

	/**
	 * Represents this Token by its offset and value.
	 */
	@Override
    public String toString() {
		return new StringBuilder(strings[1]).append(this.offset).append(strings[0]).append(this.val).toString();
	}

	protected Token(int offset, int length)
	{
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Constructor for a Token.
	 * @param offset The offset of the Token.
	 * @param val The value of the Token.
	 */
	protected Token(int offset, String val) {
		/* validating inputs */
		Validator.nonnull(val);

		this.offset = offset;
		this.length = val.length();
		this.val = val;
	}

	private static final String[] strings = { "", "" };
}
