package com.mitebex.apex.datasynchronizer.processor.field;

/**
 * Supplies the configured default for an empty staging value.
 */
public interface FieldDefaulter {

	/**
	 * @return the value itself, or the default when the value is empty
	 */
	public String defaultValue(String value);

	/**
	 * @return true when a default is configured
	 */
	public boolean hasDefault();
}
