/*
 * Holds a prompt's text and its ordered SayAs phrases; the phrase list starts out empty and can be
 * replaced or set to null through setPhrases.
 */
package com.quabelor.reb.helper.xstream.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoicePrompt object
 * represents the prompt element in a voice form
 */
@SuppressWarnings("UnusedDeclaration")
public class VoicePrompt extends AbstractVoiceBase
{
    private String value;
    private List<SayAs> phrases = new ArrayList<SayAs>();

    public void addPhrase(SayAs phrase)
    {
        // setPhrases may have stored null, so the list is rebuilt before the phrase is appended.
        if (phrases == null)
        {
            phrases = new ArrayList<SayAs>();
        }
        phrases.add(phrase);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public List<SayAs> getPhrases()
    {
        return phrases;
    }

    public void setPhrases(List<SayAs> phrases)
    {
        this.phrases = phrases;
    }
}
