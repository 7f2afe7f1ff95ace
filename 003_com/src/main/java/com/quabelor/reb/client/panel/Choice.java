/*
 * Pairs one text of a response choice with its language code; both are fixed by the public
 * constructor and have no setters.
 */
package com.quabelor.reb.client.panel;

import java.io.Serializable;

/**
 * One text of a response choice (text response, voice prompt or description) and the language it
 * is in.
 */
public class Choice implements Serializable
{
    private static final long serialVersionUID = 2177862470939219766L;

    private String value;
    private String languageCode;

    /**
     * Protected, so only subclasses and this package can create an empty choice.
     */
    protected Choice()
    {
        // GWT Serialization
    }

    public Choice(String value, String languageCode)
    {
        this.value = value;
        this.languageCode = languageCode;
    }

    public String getValue()
    {
        return value;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    @Override
    public String toString()
    {
        // Gives for example "en=Yes" for the value Yes and the code en; a null part prints as
        // "null".
        return languageCode + "=" + value;
    }
}
