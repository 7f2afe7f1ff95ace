/*
 * Maps each kind of voice script step to its stored integer and back; PlayPersonPropertyStep and
 * PlayPhraseStep pass their constant to the superclass when they are built.
 */
package com.quabelor.reb.client.panel;

/**
 * The kinds of voice script step, stored as their integer db value.
 */
public enum VoiceScriptStepType
{
    PLAY_PROPERTY(1),
    PLAY_PERSON_PROPERTY(2),
    PLAY_PHRASE(3);

    private final int dbValue;

    private VoiceScriptStepType(int dbValue)
    {
        this.dbValue = dbValue;
    }

    public int getDbValue()
    {
        return dbValue;
    }

    /**
     * @throws IllegalArgumentException when no step type has the given db value
     */
    public static VoiceScriptStepType createFromDbValue(int dbValue)
    {
        for (VoiceScriptStepType type : values())
        {
            if (type.dbValue == dbValue)
            {
                return type;
            }
        }
        // Any value other than 1, 2 or 3, for example 0, ends here instead of returning null.
        throw new IllegalArgumentException("invalid voice script step type " + dbValue);
    }
}
