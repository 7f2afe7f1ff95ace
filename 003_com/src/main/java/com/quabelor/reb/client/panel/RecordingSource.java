/*
 * Identifies what a runtime recording belongs to by a kind and an id; the public constructor fixes
 * both, and neither has a setter.
 */
package com.quabelor.reb.client.panel;

import java.io.Serializable;

/**
 * What a runtime voice recording belongs to: a response choice (by its id) or a scenario.
 */
public class RecordingSource implements Serializable
{
    private static final long serialVersionUID = -6962640781069046937L;

    public enum Type
    {
        RESPONSE_CHOICE,
        REB_SCENARIO
    }

    private Type type;
    /**
     * Read together with type: the same number names either a response choice or a scenario,
     * depending on the type.
     */
    private long sourceId;

    protected RecordingSource()
    {
        // GWT Serialization
    }

    public RecordingSource(Type type, long sourceId)
    {
        this.type = type;
        this.sourceId = sourceId;
    }

    public Type getType()
    {
        return type;
    }

    public long getSourceId()
    {
        return sourceId;
    }
}
