/*
 * Token with fixed text that records its line and position and dispatches to an Analysis visitor
 * through apply.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TDoublecolon extends Token
{
    public TDoublecolon()
    {
        super.setText("");
    }

    public TDoublecolon(int line, int pos)
    {
        super.setText("");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
        return new TDoublecolon(getLine(), getPos());
    }

    /**
     * The cast fails with a ClassCastException if the Switch passed in is not an Analysis.
     */
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDoublecolon(this);
    }

    public void setText(String text)
    {
        throw new RuntimeException("" );
    }
}
