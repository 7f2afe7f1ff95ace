/*
 * Token with fixed text and a line and pos position. Both constructors store the text from
 * messages[1] through super.setText, because the overridden setText always throws with
 * messages[0]. The two strings come from a static XOR helper when the class initialises. clone
 * copies only line and pos, because the constructor restores the same fixed text.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TDoublecolon extends Token
{
    @Override
    public Object clone()
    {
        return new TDoublecolon(this.getLine(), this.getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDoublecolon(this);
    }

    public TDoublecolon()
    {
        // Goes to the superclass setter because this class's own setText always throws.
        super.setText(messages[1]);
    }

    public TDoublecolon(
        @SuppressWarnings("hiding") int line, 
        @SuppressWarnings("hiding") int pos)
    {
        super.setText(messages[1]);
        setLine(line);
        setPos(pos);
    }

    
    @Override
    public void setText(@SuppressWarnings("unused") String text)
    {
        // Any attempt to change the text fails, so the token keeps the text it was built with.
        throw new RuntimeException(messages[0]);
    }

    // Restores an obfuscated string by XOR with a rotating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            // Picks one of five keys by index modulo 5, repeating the same key sequence every five
            // characters.
            switch(i % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 78;
                    break;
            }
            // XOR with the same key reverses itself, so encoding and decoding use this same step.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while(i < chars.length);
        // Returns the interned instance, so equal strings share one object.
        return new String(chars).intern();
    }

    /**
     * Index 0 holds the exception message and index 1 the token text; both are built when the
     * class is loaded.
     */
    private static final String[] messages = { decode(""), decode("") };
}
