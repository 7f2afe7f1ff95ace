/*
 * Holds one phrase of a voice template, which SayAsConverter writes and reads as attributes plus
 * element text. playType and language are kept as plain strings, and nothing here checks them
 * against PlayType.
 */
package com.quabelor.reb.helper.xstream.voice;

/**
 * The SayAs object represents one phrase of a prompt: the text, how it is played (a PlayType
 * name) and its language.
 */
@SuppressWarnings("UnusedDeclaration")
public class SayAs extends AbstractVoiceBase
{
    private String playType;
    private String value;
    private String language;

    public SayAs()
    {
    }

    public SayAs(String playType, String value)
    {
        // Delegates with a null language, which SayAsConverter then leaves out of the written
        // element.
        this(playType, value, null);
    }

    public SayAs(String playType, String value, String language)
    {
        this.playType = playType;
        this.value = value;
        this.language = language;
    }

    /**
     * A phrase with no text plays nothing.
     */
    public boolean isEmpty()
    {
        // Only value is tested, so a phrase that has a play type or language but no text still
        // counts as empty.
        return value == null || value.length() == 0;
    }

    public String getPlayType()
    {
        return playType;
    }

    public void setPlayType(String playType)
    {
        this.playType = playType;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }
}
