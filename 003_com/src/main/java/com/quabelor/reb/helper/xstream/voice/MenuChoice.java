/*
 * Stores one DTMF key and its next action as plain strings; neither is validated.
 */
package com.quabelor.reb.helper.xstream.voice;

/**
 * The MenuChoice object represents one choice of a voice menu: the DTMF key and the action
 * (the response text) it leads to.
 */
@SuppressWarnings("UnusedDeclaration")
public class MenuChoice extends AbstractVoiceBase
{
    private String dtmf;
    private String nextAction;

    /**
     * A choice without a key cannot be selected.
     */
    public boolean isEmpty()
    {
        // Null and empty dtmf both count as empty. nextAction is not consulted, so a choice with
        // an action but no key is still empty.
        return dtmf == null || dtmf.length() == 0;
    }

    public String getDtmf()
    {
        return dtmf;
    }

    public void setDtmf(String dtmf)
    {
        this.dtmf = dtmf;
    }

    public String getNextAction()
    {
        return nextAction;
    }

    public void setNextAction(String nextAction)
    {
        this.nextAction = nextAction;
    }
}
