/*
 * Conversion applied to each element put into a typed node list.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

/**
 * Conversion applied to the elements of a node list (implemented by NodeCast and NoCast).
 */
public interface Cast
{
    /**
     * Returns the converted object.
     */
    Object cast(Object o);
}
