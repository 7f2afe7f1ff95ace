/*
 * Shared Cast that checks its argument is a Node; other types raise ClassCastException.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

public class NodeCast implements Cast
{
    private NodeCast()
    {

    }

    public Object cast(Object o)
    {
        return (Node) o;
    }

    public static final NodeCast instance = new NodeCast();
}
