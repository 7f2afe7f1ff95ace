/*
 * Gives, for a given action, the action that follows it in the container.
 */
package com.mitebex.apex.model.scripts.actions;

public interface ActionContainer {
    Action getNextAction(Action action);
}
