/*
 * A lexer token whose text is fixed at construction; visitors reach it through apply, and clone
 * keeps its source position.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TConca extends Token
{
    public TConca()
    {
        // Calls super.setText because this class's own setText always throws.
        super.setText("");
    }

    public TConca(int line, int pos)
    {
        super.setText("");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
        return new TConca(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTConca(this);
    }

    public void setText(String text)
    {
        throw new RuntimeException("" );
    }
}
