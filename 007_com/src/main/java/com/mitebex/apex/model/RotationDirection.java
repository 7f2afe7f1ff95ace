/*
 * Plain enum without helper methods; its two constants carry no fields or behaviour of their own.
 */
package com.mitebex.apex.model;

/**
 * How a rotating team moves its members at each rotation: the second member becomes first (the
 * first moves to the end), or the last member becomes first. Stored by name.
 */
public enum RotationDirection {
    SECOND_TO_FIRST,
    LAST_TO_FIRST;
}
