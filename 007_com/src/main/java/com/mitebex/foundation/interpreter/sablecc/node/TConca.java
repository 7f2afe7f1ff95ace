/*
 * Token whose text is set once at construction and whose position is given by line and pos. The
 * constructors write the text through super.setText because this class overrides setText to always
 * throw, so the text cannot change afterwards. clone copies only line and pos, since the fixed
 * text is rebuilt by the constructor. The exception message is built once by a static helper.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

public final class TConca extends Token
{
    @Override
    public Object clone()
    {
        return new TConca(this.getLine(), this.getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTConca(this);
    }

    public TConca()
    {
        // Calls the superclass setter directly, because the overridden setText below would throw.
        super.setText("");
    }

    public TConca(
        @SuppressWarnings("hiding") int line, 
        @SuppressWarnings("hiding") int pos)
    {
        super.setText("");
        setLine(line);
        setPos(pos);
    }

    
    @Override
    public void setText(@SuppressWarnings("unused") String text)
    {
        // Rejects every text change, which keeps the token's text fixed.
        throw new RuntimeException(message);
    }

    // Restores an obfuscated string by XOR with a rotating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            // The key cycles with the index modulo 5, so indices 0, 5 and 10 share a key.
            switch(i % 5)
            {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 21;
                    break;
            }
            // XOR is its own inverse, so applying the same key again yields the input character.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while(i < chars.length);
        // intern returns the pooled String instance for these contents.
        return new String(chars).intern();
    }

    /**
     * Computed once during class initialisation and used as the setText exception message.
     */
    private static final String message = decode("");
}
