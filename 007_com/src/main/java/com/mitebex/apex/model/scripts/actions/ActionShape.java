/*
 * Two shapes; a template's shape field holds one of them.
 */
package com.mitebex.apex.model.scripts.actions;

/**
 * Shape an action is drawn with in the script editor.
 */
public enum ActionShape {
    CIRCLE,
    DIAMOND;
}
