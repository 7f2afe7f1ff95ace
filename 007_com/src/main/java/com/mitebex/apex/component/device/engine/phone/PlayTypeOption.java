/*
 * Three play request flags, matched by name without regard to case.
 */
package com.mitebex.apex.component.device.engine.phone;

/**
 * Options of a play request, passed as strings (compared ignoring case with toString()).
 */
public enum PlayTypeOption {
    SPELL,
    LOOP,
    ASYNCH_SPECIAL
}
