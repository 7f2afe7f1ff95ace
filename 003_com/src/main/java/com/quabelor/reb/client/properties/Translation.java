package com.quabelor.reb.client.properties;

import java.io.Serializable;

/**
 * Represents the translation for a TextProperty for a single language.
 */
public class Translation implements Serializable
{
	private static final long serialVersionUID = -5760217821295995634L;

	private String language;
	private String translation;

	protected Translation()
	{
	}

	/**
	 * Construct a Translation with the language and the set translation
	 * @param language The language 
	 * @param translation The translation
	 */
	public Translation(String language, String translation)
	{
		this.language = language;
		this.translation = translation;
	}

    public Translation(Translation prototype)
    {
        // Copies both fields; the Strings are shared, and String is immutable.
        this(prototype.language, prototype.translation);
    }

	/**
	 * Get the language of this translation
	 * @return The language of this translation
	 */
	public String getLanguage()
	{
		return this.language;
	}

	/**
	 * Get the translation
	 * @return The translation
	 */
	public String getValue()
	{
		return this.translation;
	}

	@Override
	public String toString()
	{
		// Gives "language=translation", e.g. "en=Hello". A null translation prints as "null". A
		// null language makes the StringBuilder constructor throw NullPointerException.
		return new StringBuilder(this.language).append("=").append(this.translation).toString();
	}
}
