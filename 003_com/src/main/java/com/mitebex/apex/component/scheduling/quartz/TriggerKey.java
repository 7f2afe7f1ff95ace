/*
 * Final key type for Quartz triggers that hands name and group unchanged to Key; triggerKey is a
 * static shortcut for the constructor.
 */
package com.mitebex.apex.component.scheduling.quartz;

import org.quartz.Trigger;

/**
 * Uniquely identifies a {@link Trigger} by its name and group.
 */
public final class TriggerKey extends Key<TriggerKey>
{
    private static final long serialVersionUID = 1L;

    public TriggerKey(String name, String group)
    {
        super(name, group);
    }

    public static TriggerKey triggerKey(String name, String group)
    {
        return new TriggerKey(name, group);
    }
}
