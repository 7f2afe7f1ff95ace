/*
 * Fixed-text token dispatched to Analysis visitors; its line and position come from the second
 * constructor and survive clone.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TLessThanOrEqual extends Token
{
    public TLessThanOrEqual()
    {
        super.setText("");
    }

    public TLessThanOrEqual(int line, int pos)
    {
        // super.setText is used here because the overridden setText throws on every call.
        super.setText("");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
        return new TLessThanOrEqual(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTLessThanOrEqual(this);
    }

    public void setText(String text)
    {
        throw new RuntimeException("" );
    }
}
