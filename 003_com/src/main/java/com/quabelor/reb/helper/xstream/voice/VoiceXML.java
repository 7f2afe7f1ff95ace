/*
 * Holds the forms and menus of a voice template in two lists that start out empty. The add methods
 * append to a list, recreating it first if a setter left it null, and isEmpty is true only when
 * both lists have no entries.
 */
package com.quabelor.reb.helper.xstream.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoiceXML object represents the VoiceXML element in a message template.
 */
@SuppressWarnings("UnusedDeclaration")
public class VoiceXML extends AbstractVoiceBase
{
    private List<VoiceForm> forms = new ArrayList<VoiceForm>();
    private List<VoiceMenu> menus = new ArrayList<VoiceMenu>();

    public void addVoiceForm(VoiceForm voiceForm)
    {
        // A setter may have stored null, so the list is recreated before the form is added.
        if (forms == null)
        {
            forms = new ArrayList<VoiceForm>();
        }

        forms.add(voiceForm);
    }

    public void addVoiceMenu(VoiceMenu voiceMenu)
    {
        // Same null guard as for forms, so menus can still be added after setMenus(null).
        if (menus == null)
        {
            menus = new ArrayList<VoiceMenu>();
        }

        menus.add(voiceMenu);
    }

    public List<VoiceForm> getForms()
    {
        return forms;
    }

    public void setForms(List<VoiceForm> forms)
    {
        this.forms = forms;
    }

    public List<VoiceMenu> getMenus()
    {
        return menus;
    }

    public void setMenus(List<VoiceMenu> menus)
    {
        this.menus = menus;
    }

    /**
     * isEmpty
     *
     * Is empty?
     * @return True if there are neither forms nor menus.
     */
    public boolean isEmpty()
    {
        return forms.isEmpty() && menus.isEmpty();
    }
}
