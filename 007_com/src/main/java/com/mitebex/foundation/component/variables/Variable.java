/*
 * Contract of named values that report their kind, render themselves as a JDOM element and copy
 * themselves deeply.
 */
package com.mitebex.foundation.component.variables;

import org.jdom.Element;

/**
 * A named variable: either a single string value ({@link StringVariable}) or a list of variables
 * ({@link ListVariable}).
 */
public interface Variable {

    /**
     * This is also the name of the element that createElement returns.
     */
    String getName();

    /**
     * @return which kind of variable this is
     */
    VariableType getType();

    /**
     * @return the variable as an XML element named after the variable
     */
    Element createElement();

    /**
     * @return a deep copy of the variable
     */
    Variable clone();
}
