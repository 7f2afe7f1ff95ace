/*
 * Contract of a named script value that is also a raw List of its values.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import java.util.List;

/**
 * A named value of a script: a script variable or a variable kept by a {@link ScriptObject}.
 * Its values form a list (a single value is a list of one); callers hand it on where a list
 * of values is expected.
 */
@SuppressWarnings("rawtypes")
public interface Variable extends List {

    /**
     * The name the variable is known by.
     */
    String getName();

    /**
     * @return the first value, or null when the variable is empty
     */
    Object getValue();
}
