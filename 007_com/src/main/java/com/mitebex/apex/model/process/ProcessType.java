/*
 * Two constants only, with no fields or behaviour of their own.
 */
package com.mitebex.apex.model.process;

/**
 * A process runs the main script of an event, or a handler script.
 */
public enum ProcessType {
    MAIN,
    HANDLER;
}
