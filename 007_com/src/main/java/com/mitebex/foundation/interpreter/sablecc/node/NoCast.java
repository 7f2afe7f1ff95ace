/*
 * Shared Cast that returns any object, including null, unchanged.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

public class NoCast implements Cast
{
    private NoCast()
    {

    }

    public Object cast(Object o)
    {
        return o;
    }

    public static final NoCast instance = new NoCast();
}
