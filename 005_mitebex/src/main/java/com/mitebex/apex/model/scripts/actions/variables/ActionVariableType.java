/*
 * Each variable class returns its own constant from getType; ActionBooleanVariable, for example,
 * returns BOOLEAN.
 */
package com.mitebex.apex.model.scripts.actions.variables;

/**
 * The kinds of action variable.
 */
public enum ActionVariableType {
    STRING,
    INTEGER,
    FLOAT,
    BOOLEAN,
    DATE_TIME,
    LIST,
    DROP_DOWN,
    SCRIPT;
}
