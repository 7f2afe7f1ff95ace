/*
 * Declares no constants; the lone semicolon closes an empty constant list.
 */
package com.mitebex.apex.model.messaging;

/**
 * How a scenario script concluded an enhanced message (set by name from the script through
 * setConcluded and shown by name). No code of this project names a value; the names are the ones
 * scripts pass.
 */
public enum EnhancedMessageCompletionStatus {
    ;
}
