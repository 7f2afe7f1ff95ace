/*
 * Contract for objects that expose their collection of Variable values through an Iterator.
 */
package com.mitebex.apex.model.event;

import com.mitebex.foundation.component.variables.Variable;

import java.util.Iterator;

public interface VariableAccessor
{
    public abstract Iterator<Variable> getVariables();
}
