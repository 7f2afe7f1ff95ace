package com.mitebex.foundation.component.variables;

/**
 * The kinds of {@link Variable}.
 */
public enum VariableType {
    /** A single string value: {@link StringVariable}. */
    STRING,
    /** A list of variables: {@link ListVariable}. */
    LIST
}
