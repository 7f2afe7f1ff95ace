package com.mitebex.apex.model.scripts.actions.variables;

public interface ActionBooleanVariable {
}
