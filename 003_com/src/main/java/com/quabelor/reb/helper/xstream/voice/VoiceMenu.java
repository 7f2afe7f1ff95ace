/*
 * Holds one prompt and the ordered choices of a menu; the prompt starts null and is set on its
 * own. addMenuChoice appends in call order and recreates the list when setChoices left it null;
 * getChoices returns the live list.
 */
package com.quabelor.reb.helper.xstream.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoiceMenu object represents the menu element of a message template: a prompt and its
 * choices.
 */
@SuppressWarnings("UnusedDeclaration")
public class VoiceMenu extends AbstractVoiceBase
{
    private VoicePrompt prompt;
    private List<MenuChoice> choices = new ArrayList<MenuChoice>();

    public void addMenuChoice(MenuChoice choice)
    {
        if (choices == null)
        {
            choices = new ArrayList<MenuChoice>();
        }
        // Duplicates are not checked, so two choices with the same dtmf can both be added.
        choices.add(choice);
    }

    public VoicePrompt getPrompt()
    {
        return prompt;
    }

    public void setPrompt(VoicePrompt prompt)
    {
        this.prompt = prompt;
    }

    public List<MenuChoice> getChoices()
    {
        return choices;
    }

    public void setChoices(List<MenuChoice> choices)
    {
        this.choices = choices;
    }
}
