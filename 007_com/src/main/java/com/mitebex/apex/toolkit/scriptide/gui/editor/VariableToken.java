/*
 * Token for a variable-like name, carrying one of five ID kinds alongside the offset and value
 * kept by Token. The constructor requires a non-null id.
 */
package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

public class VariableToken extends Token
{
	private ID id;

	public ID getID()
	{
		return this.id;
	}

	public VariableToken(ID id, int offset, String val)
	{
		super(offset, val);

		/* validating inputs */
		Validator.nonnull(id);

		this.id = id;
	}

	private static final String prefix = "";

	@Override
	public String toString()
	{
		// Puts the ID and a space before Token's own text.
		return new StringBuilder(prefix).append(this.id).append(" ").append(super.toString()).toString();
	}

	public enum ID
	{
		id_apexClass,
		id_apexProperty,
		id_apexMethod,
		id_apexParameter,
		id_rubyVariable
	}
}
