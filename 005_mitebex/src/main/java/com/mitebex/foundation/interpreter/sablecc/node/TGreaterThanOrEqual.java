/*
 * Token with unchangeable text; the two constructors differ only in whether a source line and
 * position are recorded, and clone copies both.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TGreaterThanOrEqual extends Token
{
    public TGreaterThanOrEqual()
    {
        super.setText("");
    }

    public TGreaterThanOrEqual(int line, int pos)
    {
        super.setText("");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
        return new TGreaterThanOrEqual(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTGreaterThanOrEqual(this);
    }

    /**
     * Any later text change is refused with a RuntimeException, so the text stays fixed.
     */
    public void setText(String text)
    {
        throw new RuntimeException("" );
    }
}
