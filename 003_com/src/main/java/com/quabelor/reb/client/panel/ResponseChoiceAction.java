/*
 * Lists what a reply can do to an event's notifications, and gives each action the text used for
 * it in audit messages.
 */
package com.quabelor.reb.client.panel;

/**
 * What a reply that matches a response choice does to the event's notifications.
 * INVALID_RESPONSE stands for a reply that matches no choice.
 */
public enum ResponseChoiceAction
{
    ASSIGN_TO_USER,
    STOP_NOTIFYING_TARGET,
    STOP_NOTIFYING_USER,
    ESCALATE,
    END,
    INVALID_RESPONSE;

    /**
     * The action as it is written into audit messages.
     */
    public String getAction()
    {
        // Returns the constant's name, for example "ESCALATE", so renaming a constant changes the
        // audit text.
        return name();
    }
}
