package com.mitebex.apex.model.scripts.actions.variables;

public class ActionStringVariable {
}
