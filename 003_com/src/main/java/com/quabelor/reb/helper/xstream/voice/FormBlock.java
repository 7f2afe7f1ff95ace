/*
 * Holds the prompts of one block in the order addVoicePrompt appends them. The null check
 * recreates the list because setPrompts(null) can leave it null; getPrompts returns the live list,
 * not a copy.
 */
package com.quabelor.reb.helper.xstream.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * The FormBlock object represents the block element of a voice form; it holds prompts.
 */
@SuppressWarnings("UnusedDeclaration")
public class FormBlock extends AbstractVoiceBase
{
    private List<VoicePrompt> prompts = new ArrayList<VoicePrompt>();

    public void addVoicePrompt(VoicePrompt voicePrompt)
    {
        if (prompts == null)
        {
            prompts = new ArrayList<VoicePrompt>();
        }
        prompts.add(voicePrompt);
    }

    public List<VoicePrompt> getPrompts()
    {
        return prompts;
    }

    public void setPrompts(List<VoicePrompt> prompts)
    {
        this.prompts = prompts;
    }
}
