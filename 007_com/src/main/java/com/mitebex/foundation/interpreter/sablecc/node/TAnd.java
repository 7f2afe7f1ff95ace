/*
 * A parser token with fixed text: the static initializer builds that text once, both constructors
 * store it through the base-class setter, and the overriding setText always throws, so the text
 * can only be set during construction.
 */
package com.mitebex.foundation.interpreter.sablecc.node;

import com.mitebex.foundation.interpreter.sablecc.analysis.Analysis;

/**
 * And Keyword
 * 
 */
public final class TAnd extends Token
{

    private static final String text;


    /**
     * Runs once at class load; each character is XORed with one of five key bytes picked by its
     * index mod 5 (index 7 takes the third key, since 7 % 5 is 2), and the interned result is
     * shared by every instance.
     */
    static
    {
        // Decodes the fixed token text
        String[] strings = new String[2];
        String strs0value = "";
        char[] strs0ref = strs0value.toCharArray();
        {
            char[] data = strs0ref;
            for ( int i = 0; i < data.length; i++ )
            {
                switch ( i % 5 )
                {
                    case 0:
                        data[i] ^= 0x2C;
                        break;
                    case 1:
                        data[i] ^= 0x77;
                        break;
                    case 2:
                        data[i] ^= 0x08;
                        break;
                    case 3:
                        data[i] ^= 0x29;
                        break;
                    default:
                        data[i] ^= 0x52;
                        break;
                }
            }
        }
        strings[1] = new String( strs0ref ).intern();
        ;
        text = strings[1];
    }


    public TAnd()
    {
        // Goes to the base setter directly because this class's own setText would throw.
        super.setText( text );
    }


    public TAnd( int line, int pos )
    {
        super.setText( text );
        setLine( line );
        setPos( pos );
    }


    /**
     * Copies only line and position; the constructor supplies the same shared text again.
     */
    public Object clone()
    {
        return new TAnd( getLine(), getPos() );
    }


    /**
     * Double dispatch into caseTAnd; a Switch that is not an Analysis fails with a
     * ClassCastException.
     */
    public void apply( Switch sw )
    {
        ( ( Analysis ) sw ).caseTAnd( this );
    }


    /**
     * Ignores its argument, rebuilds the error message with the same per-index XOR scheme on every
     * call, and throws it as a RuntimeException.
     */
    public void setText( @SuppressWarnings( "unused" ) String text )
    {
        String[] strings = new String[2];
        String strs0value = "";
        char[] strs0ref = strs0value.toCharArray();
        {
            char[] data = strs0ref;
            for ( int i = 0; i < data.length; i++ )
            {
                switch ( i % 5 )
                {
                    case 0:
                        data[i] ^= 0x2C;
                        break;
                    case 1:
                        data[i] ^= 0x77;
                        break;
                    case 2:
                        data[i] ^= 0x08;
                        break;
                    case 3:
                        data[i] ^= 0x29;
                        break;
                    default:
                        data[i] ^= 0x52;
                        break;
                }
            }
        }
        strings[0] = new String( strs0ref ).intern();
        ;
        throw new RuntimeException( strings[0] );
    }

}
