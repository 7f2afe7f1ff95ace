/*
 * Token for a fixed symbol, with its text and a line and pos position. The constructors store
 * messages[0] as the text through super.setText, because the overridden setText always throws with
 * messages[1]. The strings are produced once at class load by a static XOR helper. clone needs
 * only line and pos, since the constructor supplies the fixed text again.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TGreaterThanOrEqual extends Token
{
    @Override
    public Object clone()
    {
        return new TGreaterThanOrEqual(this.getLine(), this.getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTGreaterThanOrEqual(this);
    }

    public TGreaterThanOrEqual()
    {
        // Uses the superclass setter; the override in this class would throw.
        super.setText(messages[0]);
    }

    public TGreaterThanOrEqual(
        @SuppressWarnings("hiding") int line, 
        @SuppressWarnings("hiding") int pos)
    {
        super.setText(messages[0]);
        setLine(line);
        setPos(pos);
    }

    
    @Override
    public void setText(@SuppressWarnings("unused") String text)
    {
        // Changing the text is refused, so every instance keeps the same text.
        throw new RuntimeException(messages[1]);
    }

    // Restores an obfuscated string by XOR with a rotating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            // The key depends on the index modulo 5, so the pattern of five keys repeats along the
            // string.
            switch(i % 5)
            {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 126;
                    break;
            }
            // Each character is XORed with its key; repeating the step with the same key restores
            // the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while(i < chars.length);
        // Interned, so every use of the same contents refers to one pooled instance.
        return new String(chars).intern();
    }

    /**
     * Index 0 is the token text and index 1 the exception message; both are computed at class
     * initialisation.
     */
    private static final String[] messages = { decode(""), decode("") };
}
